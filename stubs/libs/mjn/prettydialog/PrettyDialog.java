// Stand-in for PrettyDialog (the PrettyDialog library is not served to this build). A dialog built in
// code: an icon, a title and a column of coloured buttons, each calling its callback. The colours
// are colour resource ids (the app passes its R.color.pdlg_color_* entries).
package libs.mjn.prettydialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PrettyDialog extends Dialog {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private final LinearLayout mButtons;
    private final TextView mTitle;

    public PrettyDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);
        ImageView icon = new ImageView(context);
        icon.setImageResource(android.R.drawable.ic_dialog_info);
        root.addView(icon);
        mTitle = new TextView(context);
        mTitle.setTextSize(18);
        mTitle.setTextColor(Color.BLACK);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(mTitle, MATCH, WRAP);
        mButtons = new LinearLayout(context);
        mButtons.setOrientation(LinearLayout.VERTICAL);
        root.addView(mButtons, MATCH, WRAP);
        setContentView(root);
    }

    public PrettyDialog setTitle(String title) {
        mTitle.setText(title);
        return this;
    }

    public PrettyDialog addButton(String text, Integer textColorRes, Integer bgColorRes,
            final PrettyDialogCallback callback) {
        Context context = getContext();
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        if (textColorRes != null) {
            button.setTextColor(context.getColor(textColorRes));
        }
        if (bgColorRes != null) {
            button.setBackgroundColor(context.getColor(bgColorRes));
        }
        button.setOnClickListener(v -> {
            if (callback != null) {
                callback.onClick();
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.topMargin = Math.round(8 * context.getResources().getDisplayMetrics().density);
        mButtons.addView(button, lp);
        return this;
    }
}
