/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.data.upgrade;

/** A step of a running upgrade: the upload progress, or a confirmation the device asks for. */
public final class UpgradeInfo {

    public enum Type {
        UPLOAD_PROGRESS, STATE, CONFIRMATION
    }

    private final Type mType;
    private final double mUploadProgress;
    private final UpgradeConfirmation mConfirmation;

    /** Upload progress, in percent. */
    public UpgradeInfo(double uploadProgress) {
        mType = Type.UPLOAD_PROGRESS;
        mUploadProgress = uploadProgress;
        mConfirmation = null;
    }

    public UpgradeInfo(UpgradeConfirmation confirmation) {
        mType = Type.CONFIRMATION;
        mUploadProgress = 0;
        mConfirmation = confirmation;
    }

    public Type getType() {
        return mType;
    }

    public double getUploadProgress() {
        return mUploadProgress;
    }

    public UpgradeConfirmation getConfirmation() {
        return mConfirmation;
    }
}
