package caltavo.kissb.com.repository;

/** A step of an operation: its data so far, its status, and why it failed when it did. */
public class Result<T, R> {
    private final T data;
    private final R reason;
    private final ResultStatus status;

    public Result(T data, R reason, ResultStatus status) {
        this.data = data;
        this.reason = reason;
        this.status = status;
    }

    public T getData() {
        return data;
    }

    public R getReason() {
        return reason;
    }

    public ResultStatus getStatus() {
        return status;
    }
}
