/*
 * Lets the user edit the picture attached to an operation's receipt with a ViewBitmapEditor, and
 * saves the edited image as a new receipt of that operation. onCreate resolves the operation from
 * the id passed by startActivity. It gives the editor the existing receipt file as input and a
 * fresh Receipt's file as output, and finishes when any of this is missing. The toolbar buttons
 * drive the editor, and the editor reports back through onStateChanged, which adjusts the toolbar
 * and, in the processing state, saves on a background thread behind a dialog.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.Receipt;
import com.vellavel.lib.bitmapeditor.ViewBitmapEditor;

import java.io.File;
import java.util.UUID;

/**
 * ActPicture
 * <p>
 * Activity representing the picture editor.
 */
public class ActPicture extends AbcbaActivity implements View.OnClickListener, ViewBitmapEditor.OnStateChangedListener {

    /**
     * Key of the intent extra that carries the operation's UUID as a string; written by
     * startActivity and read back in onCreate.
     */
    private static String PARAM_OPERATION_ID = "op";

    private ViewBitmapEditor _bitmapEditor;
    private ImageView _imageBack;
    private ImageView _imageLeft;
    private ImageView _imageRight;
    private ImageView _imageFunction;
    private ImageView _imageConfirm;

    private Operation _operation;
    /**
     * Receipt that receives the edited image; created in onCreate only when the input file exists,
     * and attached to the operation only after processing succeeds.
     */
    private Receipt _receiptOut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_picture);

        // Get views
        _bitmapEditor = (ViewBitmapEditor) findViewById(R.id.image);
        _bitmapEditor.setOnStateChangeListener(this);

        _imageBack = (ImageView) findViewById(R.id.imageBack);
        _imageLeft = (ImageView) findViewById(R.id.imageRotateLeft);
        _imageRight = (ImageView) findViewById(R.id.imageRotateRight);
        _imageFunction = (ImageView) findViewById(R.id.imageFunction);
        _imageConfirm = (ImageView) findViewById(R.id.imageConfirm);

        // Listeners
        _imageBack.setOnClickListener(this);
        _imageLeft.setOnClickListener(this);
        _imageRight.setOnClickListener(this);
        _imageFunction.setOnClickListener(this);
        _imageConfirm.setOnClickListener(this);

        // Param
        Intent intent = getIntent();
        // Stays false unless data is loaded, the id extra is present, the operation is found and
        // its receipt file exists on disk; any failed check closes the activity.
        boolean valid = false;
        if (_data != null && intent.hasExtra(PARAM_OPERATION_ID)) {
            // UUID.fromString throws IllegalArgumentException if the extra is not a well-formed
            // UUID string.
            UUID id = UUID.fromString(intent.getStringExtra(PARAM_OPERATION_ID));
            _operation = _data.getOperations().get(id);
            if (_operation != null) {
                File file = new File(_operation.getReceipt().getFile().getAbsolutePath());
                if (file.exists()) {
                    valid = true;
                    _bitmapEditor.setInputFile(file);
                    // Output goes to a new receipt's file rather than back into the input file, so
                    // the original receipt file stays as the editor's source.
                    _receiptOut = new Receipt();
                    _bitmapEditor.setOutputFile(_receiptOut.getFile());
                }
            }
        }

        if (!valid) {
            finish();
        }
    }

    /**
     * Does nothing when either argument is null; only the operation id travels in the intent, and
     * onCreate looks it up again in _data.
     */
    public static void startActivity(Activity parent, Operation operation) {
        if (parent != null && operation != null) {
            Intent intent = new Intent(parent, ActPicture.class);
            intent.putExtra(PARAM_OPERATION_ID, operation.getId().toString());
            parent.startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the fields set in onCreate; each button maps to
        // one editor call, and the resulting state changes come back through onStateChanged.
        if (view == _imageBack) {
            _bitmapEditor.back();

        } else if (view == _imageLeft) {
            _bitmapEditor.rotateLeft();

        } else if (view == _imageRight) {
            _bitmapEditor.rotateRight();

        } else if (view == _imageFunction) {
            _bitmapEditor.function();

        } else if (view == _imageConfirm) {
            _bitmapEditor.next();
        }
    }

    @Override
    public void onStateChanged(ViewBitmapEditor.State oldState, ViewBitmapEditor.State newState) {
        // Only newState chooses the branch; states not listed here leave the toolbar as it is.
        switch (newState) {
            case ST_CANCEL:
                finish();
                break;
            case ST_CANNOT_CROP:
                // Confirm stays disabled until the editor enters ST_CROP or ST_CROP_PRECISION,
                // which enable it again.
                _imageConfirm.setEnabled(false);
                break;
            case ST_CROP:
            case ST_CROP_PRECISION:
                // In both crop states the back button shows a cancel icon and the function button
                // is hidden.
                _imageBack.setImageResource(R.drawable.selector_action_cancel_white);
                _imageFunction.setVisibility(View.GONE);
                _imageConfirm.setEnabled(true);
                break;
            case ST_POST_CROP:
                _imageFunction.setImageResource(R.drawable.selector_action_brightness_auto_white);
                _imageFunction.setVisibility(View.VISIBLE);
                _imageBack.setImageResource(R.drawable.selector_action_back_to_crop_white);
                // The function action is fired once automatically only when arriving straight from
                // ST_CROP; reaching ST_POST_CROP from any other state does not trigger it.
                if (oldState == ViewBitmapEditor.State.ST_CROP) {
                    _bitmapEditor.function();
                }
                break;
            case ST_CONTRAST:
                _imageFunction.setImageResource(R.drawable.selector_action_brightness_low_white);
                _imageFunction.setVisibility(View.VISIBLE);
                break;
            case ST_PROCESS:
                // Captured in a final local because inside the anonymous Runnables this refers to
                // the Runnable, not the activity.
                final ActPicture thisActivity = this;
                final DlgProcessing dlg = new DlgProcessing(thisActivity);
                dlg.setText(R.string.dialogProcessingSaveFile);
                dlg.show();
                // Processing runs off the UI thread; both the success and the error path return to
                // the UI thread with runOnUiThread to dismiss the dialog and finish.
                new Thread(new Runnable() {
                    public void run() {
                        boolean hasError = false;
                        try {
                            _bitmapEditor.process(1200, 1200);
                            // The new receipt is linked and added to the data only after process
                            // returns without throwing, so a failed save adds nothing.
                            _receiptOut.setOperation(_operation);
                            _receiptOut.addToData(false);
                            _operation.setDataUpdated();
                            // Marks the operation as changed and its picture as waiting for
                            // upload.
                            _operation.setPictureStatus(Operation.PictureStatus.PST_UPLOAD);
                            thisActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    dlg.dismiss();
                                    thisActivity.finish();
                                }
                            });
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            hasError = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            hasError = true;
                        }
                        // An OutOfMemoryError and any other Exception both land here and show the
                        // same out-of-memory toast before the activity finishes.
                        if (hasError) {
                            thisActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    dlg.dismiss();
                                    Toast.makeText(thisActivity, R.string.toastOutOfMemory,
                                            Toast.LENGTH_LONG).show();
                                    thisActivity.finish();
                                }
                            });
                        }
                    }
                }).start();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
