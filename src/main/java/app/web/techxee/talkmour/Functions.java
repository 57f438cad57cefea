/*
 * Provides a static helper that shows a generic error toast for a given context and Toast
 * duration.
 */
package app.web.techxee.talkmour;

import android.content.Context;
import android.widget.Toast;

public class Functions {

    public static void showToastError(Context context, int duration){
        Toast.makeText(context, "Sorry, some error occurred. Please try again.", duration).show();
    }
}
