// Stand-in for PrettyDialog's button callback (the PrettyDialog library is not served to this build).
package libs.mjn.prettydialog;

public interface PrettyDialogCallback {
    void onClick();
}
