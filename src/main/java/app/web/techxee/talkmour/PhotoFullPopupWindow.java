package app.web.techxee.talkmour;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A full-screen popup that shows a bitmap in a zoomable TouchImageView (imageUrl is not used). It
 * opens over the anchor's window as soon as it is built; the close button or the back key dismisses it.
 * The layout must hold a TouchImageView with id photoFullTiv and a view with id photoFullCloseBtn.
 */
public class PhotoFullPopupWindow extends PopupWindow {

    public PhotoFullPopupWindow(Context context, int layout, View anchor, String imageUrl, Bitmap bitmap) {
        super(LayoutInflater.from(context).inflate(layout, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable so the back key reaches the popup and dismisses it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = getContentView();
        view.findViewById(R.id.photoFullCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TouchImageView photo = view.findViewById(R.id.photoFullTiv);
        photo.setImageBitmap(bitmap);
        showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
