// Stand-in for SwipeButton (the library is not served to this build). The app only declares a field
// of this type, so an empty class is enough.
package com.ebanx.swipebtn;

public class SwipeButton {
}
