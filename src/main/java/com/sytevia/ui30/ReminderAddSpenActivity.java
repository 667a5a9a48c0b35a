/*
 * Lets the user handwrite a reminder on a pen canvas, turns the strokes into text with the pen
 * SDK's text recognizer, and returns that text to the caller under the "text" extra. onCreate
 * builds a note document sized to the display with one page, attaches it to a surface view
 * together with pen and eraser setting panels, then calls initTextRecognition to create the
 * recognizer and register its result listener. Recognition starts from two places: the title's
 * right-hand text runs requestRecognition on every stroke on the page, and the selection control's
 * onCreated runs it on the selected strokes. Both paths share the recognitionPending flag, which
 * the result listener clears. onDestroy releases the panels, surface, document and recognizer.
 */
package com.sytevia.ui30;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.gear.R;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pen.Spen;
import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.document.SpenNoteDoc;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.sdk.pen.engine.SpenColorPickerListener;
import com.samsung.android.sdk.pen.engine.SpenContextMenuItemInfo;
import com.samsung.android.sdk.pen.engine.SpenControlListener;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;
import com.samsung.android.sdk.pen.recognition.SpenCreationFailureException;
import com.samsung.android.sdk.pen.recognition.SpenRecognitionBase;
import com.samsung.android.sdk.pen.recognition.SpenRecognitionInfo;
import com.samsung.android.sdk.pen.recognition.SpenTextRecognition;
import com.samsung.android.sdk.pen.recognition.SpenTextRecognitionManager;
import com.samsung.android.sdk.pen.settingui.SpenSettingEraserLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingPenLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReminderAddSpenActivity extends BaseActivity implements View.OnClickListener,Runnable {

    /**
     * Tool type whose action every setToolTypeAction and getToolTypeAction call changes or reads;
     * onCreate sets it to TOOL_SPEN when the device reports the pen feature, else TOOL_FINGER.
     */
    int toolTypeIndex;
    boolean penFeatureEnabled;
    boolean updatePosted;
    /**
     * True while a recognition request is in flight; both request paths check it first and skip
     * when it is set, and the result listener sets it back to false.
     */
    boolean recognitionPending;
    /**
     * Current recognition language code, "eng" or "kor"; only setRecognitionLanguage changes it,
     * and only when the recognizer lists that language as supported.
     */
    String language = "eng";
    /**
     * Display size in pixels, used as the width and height of the note document.
     */
    Rect screenRect;
    SpenSurfaceView canvasView;
    SpenPageDoc pageDoc;
    SpenNoteDoc noteDoc;
    RelativeLayout canvasContainer;
    EdoLoadingDialogFragment loadingDialog;
    View penButton;
    View selectionButton;
    View eraserButton;
    View undoButton;
    Button languageButton;
    Activity activity;
    SpenSettingPenLayout penSettingLayout;
    SpenTextRecognition textRecognition;
    SpenTextRecognitionManager textRecognitionManager;
    SpenSettingEraserLayout eraserSettingLayout;

    /**
     * Copies a color picked on the canvas into the pen panel's info, so the panel shows the same
     * color the canvas now draws with.
     */
    private SpenColorPickerListener colorPickerListener = new SpenColorPickerListener() {

        @Override
        public void onChanged(int color, int x, int y) {
            if(penSettingLayout != null) {
                SpenSettingPenInfo penInfo = penSettingLayout.getInfo();
                penInfo.color = color;
                penSettingLayout.setInfo(penInfo);
            }
        }
    };

    private SpenSettingEraserLayout.EventListener eraserListener =
            new SpenSettingEraserLayout.EventListener() {

        @Override
        public void onClearAll() {
            // Removes every object on the page; update() then redraws the surface so the cleared
            // page is shown.
            pageDoc.removeAllObject();
            canvasView.update();
        }
    };

    /**
     * Keeps the undo button's enabled state in step with the page's history; the button starts
     * disabled in onCreate and is enabled only through onUndoable.
     */
    private SpenPageDoc.HistoryListener historyListener = new SpenPageDoc.HistoryListener() {

        @Override
        public void onCommit(SpenPageDoc page) {
        }

        @Override
        public void onUndoable(SpenPageDoc page, boolean undoable) {
            undoButton.setEnabled(undoable);
        }

        @Override
        public void onRedoable(SpenPageDoc page, boolean redoable) {
        }
    };

    /**
     * Handles the selection control; onCreated fires when a selection is made on the canvas and
     * sends the selected strokes to the recognizer.
     */
    private SpenControlListener controlListener = new SpenControlListener() {

        @Override
        public boolean onCreated(ArrayList<SpenObjectBase> arg0, ArrayList<Rect> arg1,
                                 ArrayList<SpenContextMenuItemInfo> arg2, ArrayList<Integer> arg3,
                                 int arg4, PointF arg5) {
            boolean flag = false;
            // Nothing is done when the selection is empty or a request is already pending.
            if (arg0.size() > 0 && !recognitionPending) {
                ArrayList<SpenObjectBase> obList = new ArrayList<SpenObjectBase>();
                for (int i = 0; i < arg0.size(); i++) {
                    // Only stroke objects go to the recognizer; if a selection holds only text
                    // boxes, obList stays empty and no request is made.
                    if (arg0.get(i).getType() == SpenObjectBase.TYPE_STROKE) {
                        obList.add(arg0.get(i));
                    }
                }
                if (obList.size() != 0) {
                    // The flag is raised before the request and then set to flag, so it stays true
                    // only if request() returned normally; after either exception it is false
                    // again and a later selection can retry.
                    recognitionPending = true;
                    try {
                        textRecognition.request(obList);
                        flag = true;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        EdoDialogHelper.toast("SpenTextRecognition is not loaded.");
                    } catch (Exception e) {
                        e.printStackTrace();
                        EdoDialogHelper.toast("SpenTextRecognition engine not loaded.");
                    }
                    recognitionPending = flag;
                }
            }
            // Returns true only when a request was sent.
            return flag;
        }

        @Override
        public boolean onClosed(ArrayList<SpenObjectBase> arg0) {
            return false;
        }

        @Override
        public boolean onMenuSelected(ArrayList<SpenObjectBase> arg0, int arg1) {
            return false;
        }

        @Override
        public void onObjectChanged(ArrayList<SpenObjectBase> arg0) {
        }

        @Override
        public void onRectChanged(RectF arg0, SpenObjectBase arg1) {
        }

        @Override
        public void onRotationChanged(float arg0, SpenObjectBase arg1) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_reminder_add_spen);

        canvasContainer = (RelativeLayout) findViewById(R.id.activity_reminder_add_spen_container);

        penButton = findViewById(R.id.activity_reminder_add_spen_spen_btn);
        selectionButton = findViewById(R.id.activity_reminder_add_spen_selection_btn);
        eraserButton = findViewById(R.id.activity_reminder_add_spen_eraser_btn);
        undoButton = findViewById(R.id.activity_reminder_add_spen_undo_btn);
        languageButton = (Button) findViewById(R.id.activity_reminder_add_spen_language_btn);

        penButton.setOnClickListener(this);
        selectionButton.setOnClickListener(this);
        eraserButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        languageButton.setOnClickListener(this);
        undoButton.setEnabled(false);

        CommonTitle commonTitle = (CommonTitle) findViewById(R.id.activity_reminder_add_spen_title);
        // Routes taps on the title's right-hand text to onClick, where they start recognition of
        // the whole page.
        commonTitle.setRightTextCallback(this);

        // One loading dialog instance is created here and reused for every recognition request.
        loadingDialog = EdoDialogHelper.loading();

        // Any exception during pen SDK setup, including an unsupported SDK or device, ends the
        // activity.
        try {
            Spen spenPackage = new Spen();
            spenPackage.initialize(this);
            penFeatureEnabled = spenPackage.isFeatureEnabled(Spen.DEVICE_PEN);
            if (penFeatureEnabled) {
                toolTypeIndex = SpenSurfaceView.TOOL_SPEN;
            } else {
                toolTypeIndex = SpenSurfaceView.TOOL_FINGER;
            }
            canvasView = new SpenSurfaceView(this);
            if (canvasView == null) {
                EdoDialogHelper.toast("Cannot create new SpenSurfaceView.");
                finish();
            }
            penSettingLayout = new SpenSettingPenLayout(activity, "", canvasContainer);
            if (penSettingLayout == null) {
                EdoDialogHelper.toast("Cannot create new PenSettingView.");
                finish();
            }
            eraserSettingLayout = new SpenSettingEraserLayout(
                    activity, "", canvasContainer);
            if (eraserSettingLayout == null) {
                EdoDialogHelper.toast("Cannot create new EraserSettingView.");
                finish();
            }
            // The page matches the display in pixels; for example, a 1080 by 1920 display gives a
            // 1080 by 1920 page.
            Display display = getWindowManager().getDefaultDisplay();
            screenRect = new Rect();
            display.getRectSize(screenRect);

            noteDoc = new SpenNoteDoc(this, screenRect.width(), screenRect.height());
            pageDoc = noteDoc.appendPage();
            pageDoc.setBackgroundColor(0xFFD6E6F5);
            // Clearing history after the background is set keeps that change off the undo stack,
            // so the undo button stays disabled until the user draws.
            pageDoc.clearHistory();

            canvasView.setPageDoc(pageDoc, true);

            // Default pen is opaque blue at size 10 and the eraser is size 40; the same info
            // objects are handed to the panels, so the panels open showing the canvas's values.
            SpenSettingPenInfo penInfo = new SpenSettingPenInfo();
            penInfo.color = 0xFF0000FF;
            penInfo.size = 10;
            canvasView.setPenSettingInfo(penInfo);
            SpenSettingEraserInfo eraserInfo = new SpenSettingEraserInfo();
            eraserInfo.size = 40;
            canvasView.setEraserSettingInfo(eraserInfo);
            canvasView.setToolTypeAction(toolTypeIndex, SpenSurfaceView.ACTION_STROKE);

            canvasView.setControlListener(controlListener);

            // The canvas is added before the two panels, so the panels are drawn on top of it in
            // the container.
            canvasContainer.addView(canvasView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            canvasContainer.addView(penSettingLayout);
            canvasContainer.addView(eraserSettingLayout);
            penSettingLayout.setCanvasView(canvasView);
            eraserSettingLayout.setCanvasView(canvasView);

            penSettingLayout.setInfo(penInfo);
            eraserSettingLayout.setInfo(eraserInfo);

            canvasView.setColorPickerListener(colorPickerListener);
            pageDoc.setHistoryListener(historyListener);
            eraserSettingLayout.setEraserListener(eraserListener);

            initTextRecognition();

            // Marks the pen button active, matching the ACTION_STROKE set above.
            updateToolButtons(0);
        } catch (SsdkUnsupportedException e) {
            int type = e.getType();
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (penSettingLayout != null) {
            penSettingLayout.close();
        }
        if (eraserSettingLayout != null) {
            eraserSettingLayout.close();
        }
        if (canvasView != null) {
            canvasView.close();
            canvasView = null;
        }
        if (noteDoc != null) {
            try {
                noteDoc.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            noteDoc = null;
        }
        if (textRecognition != null) {
            textRecognitionManager.destroyRecognition(textRecognition);
            textRecognition = null;
        }
        if (textRecognitionManager != null) {
            textRecognitionManager.close();
            textRecognitionManager = null;
        }
    }

    @Override
    public void run() {
        updatePosted = false;
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the tapped view's id; the title's right-hand text arrives here through
        // setRightTextCallback.
        int id = view.getId();
        if(R.id.common_title_right_txt == id) {
            requestRecognition();
        } else if(R.id.activity_reminder_add_spen_spen_btn == id) {
            // The first tap switches the tool to drawing strokes; a tap while already drawing
            // toggles the pen panel instead. In both cases the eraser panel is hidden.
            if (canvasView.getToolTypeAction(toolTypeIndex) != SpenSurfaceView.ACTION_STROKE ) {
                canvasView.setToolTypeAction(toolTypeIndex, SpenSurfaceView.ACTION_STROKE);
            } else {
                if(penSettingLayout.isShown()) {
                    penSettingLayout.setVisibility(View.GONE);
                } else {
                    // extended view mode of the pen setting panel
                    penSettingLayout.setViewMode(2);
                    penSettingLayout.setVisibility(View.VISIBLE);
                }
            }

            if (eraserSettingLayout.isShown()) {
                eraserSettingLayout.setVisibility(View.GONE);
            }
            updateToolButtons(0);
        } else if(R.id.activity_reminder_add_spen_selection_btn == id) {
            // Selection mode lets the user mark strokes, which makes controlListener.onCreated
            // send them to the recognizer.
            canvasView.setToolTypeAction(toolTypeIndex, SpenSurfaceView.ACTION_SELECTION);
            updateToolButtons(1);
        } else if(R.id.activity_reminder_add_spen_eraser_btn == id) {
            // Same two-step behavior as the pen button: switch to erasing first, then toggle the
            // eraser panel on later taps, hiding the pen panel either way.
            if (canvasView.getToolTypeAction(toolTypeIndex) != SpenSurfaceView.ACTION_ERASER ) {
                canvasView.setToolTypeAction(toolTypeIndex, SpenSurfaceView.ACTION_ERASER);
            } else {
                if(eraserSettingLayout.isShown()) {
                    eraserSettingLayout.setVisibility(View.GONE);
                } else {
                    // normal view mode of the eraser setting panel
                    eraserSettingLayout.setViewMode(0);
                    eraserSettingLayout.setVisibility(View.VISIBLE);
                }
            }
            if (penSettingLayout.isShown()) {
                penSettingLayout.setVisibility(View.GONE);
            }
            updateToolButtons(2);
        } else if(R.id.activity_reminder_add_spen_undo_btn == id) {
            // Undo runs only when the page has history; updateUndo applies the returned history
            // entries to the surface.
            if (pageDoc.isUndoable()) {
                // Perform undo
                SpenPageDoc.HistoryUpdateInfo info[] = pageDoc.undo();

                // Update canvas
                canvasView.updateUndo(info);
            }
        } else if(R.id.activity_reminder_add_spen_language_btn == id) {
            // Switches between "eng" and "kor"; setRecognitionLanguage changes language only if
            // the new one is supported, so on a recognizer without Korean it stays "eng".
            if("eng".equals(language)) {
                setRecognitionLanguage("kor");
            } else {
                setRecognitionLanguage("eng");
            }

            // The page is cleared after a language switch, so the next recognition only sees
            // strokes written after the change.
            pageDoc.removeAllObject();
            canvasView.update();
        }
    }

    /**
     * Creates the recognition manager and uses the first listed engine named "SpenText", compared
     * without case. An empty engine list finishes the activity. Each creation exception shows a
     * message and returns before the result listener is set; a creation failure shows a
     * non-cancelable dialog whose OK button finishes the activity.
     */
    private void initTextRecognition() {
        textRecognitionManager = new SpenTextRecognitionManager(activity);

        List<SpenRecognitionInfo> infoList = textRecognitionManager.getInfoList(1, 4);

        try {
            if (infoList.size() > 0) {
                Iterator<SpenRecognitionInfo> it = infoList.iterator();

                while (it.hasNext()) {
                    SpenRecognitionInfo info = it.next();
                    if (info.name.equalsIgnoreCase("SpenText")) {
                        textRecognition = textRecognitionManager.createRecognition(info);
                        break;
                    }
                }
            } else {
                finish();
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            EdoDialogHelper.toast("SpenTextRecognitionManager class not found.");
            return;
        } catch (InstantiationException e) {
            e.printStackTrace();
            EdoDialogHelper.toast("Failed to access the SpenTextRecognitionManager constructor.");
            return;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            EdoDialogHelper.toast("Failed to access the SpenTextRecognitionManager field or method.");
            return;
        } catch (SpenCreationFailureException e) {
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
            builder.setTitle(getResources().getString(R.string.app_name))
                    .setMessage("This device does not support Recognition.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).show();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            EdoDialogHelper.toast("SpenTextRecognitionManager engine not loaded.");
            return;
        }

        // Applies the starting language, which also sets the language button's label.
        if (infoList.size() > 0) {
            setRecognitionLanguage(language);
        }

        try {
            // On a result the page is cleared and the output is scanned for the first text box.
            // Its text is returned under "text" with RESULT_OK and the activity finishes. The
            // break only leaves the loop, so the cleanup after it still runs. That cleanup
            // dismisses the dialog if it is still added, clears the pending flag, closes the
            // selection control and redraws.
            textRecognition.setResultListener(new SpenRecognitionBase.ResultListener() {

                @Override
                public void onResult(List<SpenObjectBase> list,
                                     List<SpenObjectBase> list2) {
                    pageDoc.removeAllObject();

                    for(SpenObjectBase ob : list2) {
                        if(ob instanceof SpenObjectTextBox) {
                            // stop loading
                            loadingDialog.dismiss();

                            String title = ((SpenObjectTextBox) ob).getText();
                            Intent data = new Intent();
                            data.putExtra("text", title);
                            setResult(RESULT_OK, data);
                            finish();
                            break;
                        }
                    }
                    if (loadingDialog.isAdded()) {
                        loadingDialog.dismiss();
                    }
                    // Change flag of recognition pending
                    recognitionPending = false;
                    canvasView.closeControl();
                    canvasView.update();
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
            EdoDialogHelper.toast("SpenTextRecognition is not loaded.");
        } catch (Exception e) {
            e.printStackTrace();
            EdoDialogHelper.toast("SpenTextRecognition is not loaded.");
        }
    }


    /**
     * Sends every stroke on the page to the recognizer unless a request is pending. For example, a
     * page with three strokes and one text box sends a list of three strokes. A page with no
     * strokes only shows a prompt.
     */
    private void requestRecognition() {
        if (!recognitionPending) {
            ArrayList<SpenObjectBase> objectList = pageDoc.getObjectList();
            ArrayList<SpenObjectBase> strokeArray = new ArrayList<SpenObjectBase>();
            // Get strokes from objectList
            for (int i = 0; i < objectList.size(); i++) {
                if (objectList.get(i).getType() == SpenObjectBase.TYPE_STROKE) {
                    strokeArray.add(objectList.get(i));
                }
            }
            if (strokeArray.size() == 0) {
                EdoDialogHelper.toast("Please write something...");
            } else {
                try {
                    // The dialog is shown before the request and dismissed by the result listener;
                    // if request() throws, it is dismissed here and recognitionPending stays
                    // false, so the user can try again.
                    loadingDialog.show(getSupportFragmentManager(), "loading");
                    textRecognition.request(strokeArray);
                    recognitionPending = true;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    EdoDialogHelper.toast("SpenTextRecognition is not loaded.");
                } catch (Exception e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    EdoDialogHelper.toast("SpenTextRecognition engine not loaded.");
                }
            }
        }
    }

    /**
     * Marks the active tool, where 0 is pen, 1 is selection and 2 is eraser. The active button
     * gets setSelected(false) and the other two get true. Any other value leaves all three buttons
     * unchanged.
     */
    private void updateToolButtons(int which) {
        if(0 == which) {
            penButton.setSelected(false);
            selectionButton.setSelected(true);
            eraserButton.setSelected(true);
        } else if(1 == which) {
            penButton.setSelected(true);
            selectionButton.setSelected(false);
            eraserButton.setSelected(true);
        } else if(2 == which) {
            penButton.setSelected(true);
            selectionButton.setSelected(true);
            eraserButton.setSelected(false);
        }
    }

    /**
     * Looks up lang in the recognizer's supported list without regard to case and sets the
     * recognizer to the list's own spelling. It stores lang and relabels the button with the
     * active language in white and the other in grey. An unsupported lang leaves the language, the
     * recognizer and the button unchanged.
     */
    private void setRecognitionLanguage(String lang) {
        List<String> supportedList = textRecognition.getSupportedLanguage();

        Iterator<String> it = supportedList.iterator();
        while (it.hasNext()) {
            String supportedLang = it.next();
            if ( lang.equalsIgnoreCase(supportedLang) ) {
                textRecognition.setLanguage(supportedLang);
                language = lang;

                // update button language UI
                if("eng".equals(language)) {
                    languageButton.setText(Html.fromHtml("<font color='#ffffff'>Eng</font>" +
                                                         "<font color='#666666'>/Kor</font>"));
                } else if("kor".equals(language)) {
                    languageButton.setText(Html.fromHtml("<font color='#666666'>Eng/</font>" +
                                                         "<font color='#ffffff'>Kor</font>"));
                }
                break;
            }
        }
    }


}
