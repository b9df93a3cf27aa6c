/*
 * Shows one shared message banner at the top of an Activity's window and hides it five seconds
 * after the latest show call. show lazily builds a single static PopupWindow from
 * R.layout.layout_tips and reuses it on every later call. It then posts a delayed message to a
 * static Handler whose only action is to dismiss that popup.
 */
package caltavo.kissb.com.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import caltavo.kissb.com.R;

public class TopWindowUtils {

    private static PopupWindow popupWindow;
    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that loads
     * this class. Any message dismisses the popup, whatever its what value.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            popupWindow.dismiss();
        }
    };

    public static void show(Activity context, CharSequence msg) {

        if (popupWindow == null) {
            popupWindow = new PopupWindow();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);//获取LayoutInflater实例
            //    窗体总布局
            View view = inflater.inflate(R.layout.layout_tips, new LinearLayout(context));
            popupWindow.setContentView(view);
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setAnimationStyle(R.style.PopupTopAnim);

        }

        popupWindow.showAtLocation(context.getWindow().getDecorView(), Gravity.TOP, 0, 0);
        TextView contentView = popupWindow.getContentView().findViewById(R.id.tv);
        contentView.setText(msg);
        popupWindow.getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Clearing the pending message first restarts the timer. A new message shown 4 s after the
        // previous one stays for a full 5 s more.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 5000);
    }

    /**
     * Requires that show has run at least once, since popupWindow is null until then.
     */
    public static void dismiss() {
        popupWindow.dismiss();
    }

    private static int dp2px(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
