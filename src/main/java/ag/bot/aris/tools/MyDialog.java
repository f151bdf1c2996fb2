/*
 * Wraps a context to show alert, confirm, password and progress dialogs, and reports entered
 * values through the Event callback. The input method manager fetched in the constructor forces
 * the soft keyboard up when a text field appears and hides it when OK is pressed. The reusable
 * password dialog must be built with makePass before showPass can display it. progressShow and
 * progressHide likewise work as a pair on one stored dialog.
 */
package ag.bot.aris.tools;

import ag.bot.aris.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class MyDialog {
  private Context context;
  private InputMethodManager imm;
  private ProgressDialog progress;
  private AlertDialog adPass;
  private EditText etPass;

  public MyDialog(final Context context) {
    this.context = context;
    imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  /**
   * A cancelable single-button message; pressing OK only closes it, with no callback.
   */
  public void alert(final String message) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(message);
    builder.setCancelable(true);
    builder.setPositiveButton("OK", null);
    builder.show();
  }

  /**
   * Only OK reaches the event, with a null value. Cancel closes the dialog without calling it, and
   * the dialog cannot be dismissed any other way.
   */
  public void confirm(final String message, final Event event) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(message);
    builder.setCancelable(false);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int id) {
        event.onOK(null);
      }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });
    builder.show();
  }

  /**
   * Builds a new dialog on every call. It has no Cancel button and is not cancelable, so OK is the
   * only way to close it.
   */
  public void password(final String message, final Event event) {
    final EditText editText = new EditText(context);

    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(message);
    builder.setCancelable(false);
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    builder.setView(editText);
    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {

      }
    });
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        event.onOK(editText.getText().toString());
      }
    });
    final AlertDialog alertDialog = builder.create();
    // Focus is requested both before and after show, then the keyboard is forced open, so typing
    // can start at once.
    editText.requestFocus();
    alertDialog.show();
    editText.requestFocus();
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
  }

  /**
   * Each call replaces the stored dialog, so progressHide dismisses only the most recent one.
   */
  public void progressShow(final String message) {
    progress = new ProgressDialog(context);
    progress.setTitle(message);
    progress.setCancelable(false);
    progress.show();
  }

  public void progressHide() {
    if (progress != null && progress.isShowing()) {
      progress.dismiss();
    }
  }

  /**
   * Prepares the dialog without showing it and keeps the dialog and its field; this must run
   * before showPass, which uses adPass and etPass.
   */
  public void makePass(final Event event) {
    AlertDialog.Builder b = new AlertDialog.Builder(context);
    b.setTitle("Enter password");
    b.setCancelable(false);
    final View v = LayoutInflater.from(context).inflate(R.layout.view_ad_pass, null);
    b.setView(v);
    etPass = v.findViewById(R.id.et_pass);
    b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        imm.hideSoftInputFromWindow(etPass.getWindowToken(), 0);
        event.onOK(etPass.getText().toString());
      }
    });
    adPass = b.create();
  }

  public void showPass() {
    adPass.show();
    // Clears text left from the previous showing, since the same dialog and field are reused.
    etPass.setText("");
    etPass.requestFocus();
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
  }

  /**
   * value is the entered text, or null when OK is pressed in confirm.
   */
  public interface Event {
    void onOK(String value);
  }
}
