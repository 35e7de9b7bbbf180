/*
 * Runs a settings import or export chosen by the "command" extra of the launching intent. onCreate
 * opens the system folder picker through one of two launchers registered in the constructor, and
 * the matching result handler resolves the target. For export, a fresh touchPTT.settings file is
 * created in the chosen tree and its URI goes into saveDir. For import, the existing file is
 * copied into the cache and its path goes into loadFile. startSyncService then starts the
 * ImportSettings service with these fields and a MyResultReceiver pointing back here, and
 * onReceiveResult shows progress, forwards final codes to the caller's receiver and finishes.
 */
package com.alvonor.touchPTT;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.anggrayudi.storage.SimpleStorageHelper;
import com.anggrayudi.storage.file.DocumentFileUtils;
import com.anggrayudi.storage.permission.ActivityPermissionRequest;
import com.anggrayudi.storage.permission.PermissionCallback;
import com.anggrayudi.storage.permission.PermissionResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Implementing MyResultReceiver.Receiver lets the service's reports arrive in onReceiveResult on
 * this instance.
 */
public class ImportActivty extends AppCompatActivity implements  MyResultReceiver.Receiver, OnKeyboardVisibilityListener {

    /**
     * Created lazily on the first progress code and reused for later ones.
     */
    private ProgressDialog progressDialog;
    /**
     * Set to this in onCreate and used as context and receiver target, so the handlers below rely
     * on onCreate having run first.
     */
    private ImportActivty activity;
    private String logTag = "ImportActivty";
    private ResultReceiver resultReceiver;
    /**
     * Passed through to the service unchanged as the "pppp" extra; stays null when the caller
     * omits it.
     */
    private String savedExtra = null;
    /**
     * Holds either a plain path or a document URI string, depending on which picker branch ran;
     * both handlers end with it naming the settings file, not the folder.
     */
    private String saveDir = "";
    /**
     * Stays empty for export; import sets it to the cached copy of the chosen file.
     */
    private String  loadFile = "";

    /**
     * Expected to be "import" or "export"; it selects the launcher and is sent back to the
     * service.
     */
    private String command = "";

    TextView statusView;

    /**
     * Built at field initialization; the callback toasts whether all storage permissions were
     * granted, or sends the user to system settings when some are blocked.
     */
    private final ActivityPermissionRequest permissionRequest =
            new ActivityPermissionRequest.Builder(this)
                    .withPermissions(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                    .withCallback(new PermissionCallback() {
                        @Override
                        public void onPermissionsChecked(@NonNull PermissionResult result, boolean fromSystemDialog) {
                            Toast.makeText(getBaseContext(), "Storage permissions are " + (result.getAreAllPermissionsGranted() ? "granted" : "denied"), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onShouldRedirectToSystemSettings(@NonNull List blockedPermissions) {
                            SimpleStorageHelper.redirectToSystemSettings(ImportActivty.this);
                        }
                    })
                    .build();

    /**
     * Activity result launchers must be registered before the activity reaches STARTED, which is
     * why this happens in the constructor rather than in onCreate.
     */
    public ImportActivty() {
        exportLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleExportResult(result));
        importLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleImportResult(result));
    }

    // Logging is disabled.
    private void log(String tag,String msg){
    }
    ActivityResultLauncher exportLauncher;
    ActivityResultLauncher importLauncher;

    private boolean keyboardVisible = false;

    /**
     * Any result other than RESULT_OK is treated as a cancel, and the activity finishes without
     * starting the service.
     */
    private void handleExportResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null) {
                // A picker that returns a plain directory path uses this extra; the system tree
                // picker returns a URI in getData instead, handled in the else branch.
                String currentPath = intent.getStringExtra("ChosenDirectory");
                log(logTag, "currentPath=" + currentPath);
                if (currentPath != null) {
                    // Removes an earlier settings file at that path before saveDir is pointed at
                    // it.
                    File cf = new File(currentPath + File.separator + "touchPTT.settings");
                    if (cf.exists()) {
                        cf.delete();
                    }
                    saveDir = new File(currentPath + File.separator + "touchPTT.settings").getAbsolutePath();
                } else {
                    Uri treeUri = intent.getData();
                    DocumentFile mFileTree = DocumentFile.fromTreeUri(getApplicationContext(), treeUri);
                    try {
                        saveDir = DocumentFileUtils.getAbsolutePath(mFileTree, getBaseContext());
                        appendStatus("Folder selected: " + saveDir);
                        DocumentFile settingsFile = mFileTree.findFile("touchPTT.settings");
                        // Prints the folder path, its read and write flags and whether a settings
                        // file exists, for example "… r=true w=true settings=true".
                        appendStatus(DocumentFileUtils.getAbsolutePath(mFileTree, getBaseContext()) + " r=" + mFileTree.canRead() + " w=" + mFileTree.canWrite() + " settings=" + (settingsFile != null));
                        if (settingsFile != null) {
                            // Deletes any previous copy before makeFile creates a new one; the
                            // delete result is only reported.
                            boolean del = settingsFile.delete();
                            appendStatus("found settings r=" + settingsFile.canRead() + " w=" + settingsFile.canWrite() + " del? "+ del);
                        }
                        // If makeFile returns null, the next line throws, and the catch shows the
                        // error toast and finishes.
                        DocumentFile df = DocumentFileUtils.makeFile(mFileTree, getBaseContext(), "touchPTT.settings", "*/*");
                        saveDir = df.getUri().toString();


                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast(R.string.settings_errorsettings);
                        finish();
                        return;
                    }
                }
                // Reached from both path branches once saveDir names the target file.
                startSyncService(command);
            } else {
                showToast(R.string.settings_errorsettings);
                finish();
            }
        } else {
            showToast(R.string.cancel);
            finish();
        }
    }

    /**
     * Mirrors handleExportResult, but reads the existing file instead of replacing it.
     */
    private void handleImportResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null) {
                String currentPath = intent.getStringExtra("ChosenDirectory");
                log(logTag, "currentPath=" + currentPath);
                if (currentPath != null) {
                    File cf = new File(currentPath + File.separator + "touchPTT.settings");
                    if (cf.exists()) {
                        loadFile = cf.getAbsolutePath();
                    }
                    saveDir = new File(currentPath + File.separator + "touchPTT.settings").getAbsolutePath();
                } else {
                    Uri treeUri = intent.getData();
                    DocumentFile mFileTree = DocumentFile.fromTreeUri(getApplicationContext(), treeUri);
                    try {
                        saveDir = DocumentFileUtils.getAbsolutePath(mFileTree, getBaseContext());
                        appendStatus("Folder selected: " + saveDir);
                        DocumentFile settingsFile = mFileTree.findFile("touchPTT.settings");
                        appendStatus(DocumentFileUtils.getAbsolutePath(mFileTree, getBaseContext()) + " r=" + mFileTree.canRead() + " w=" + mFileTree.canWrite() + " settings=" + (settingsFile != null));
                        if (settingsFile != null) {
                            // saveDir becomes the URI of the file being imported.
                            saveDir = settingsFile.getUri().toString();
                            File outF;
                            InputStream inS = DocumentFileUtils.openInputStream(settingsFile, activity);
                            byte[] buf = new byte[4096];
                            // Copy the chosen settings file into the cache so the service can read it as a plain file
                            outF = File.createTempFile("" + System.currentTimeMillis(), ".s", getCacheDir());

                            FileOutputStream outFileStream = new FileOutputStream(outF);
                            BufferedOutputStream outBufferStream = new BufferedOutputStream(outFileStream);
                            BufferedInputStream inBufferStream = new BufferedInputStream(inS);
                            int sf;
                            // Copies in 4096-byte chunks until read returns -1; a 10000-byte file
                            // is written as 4096, 4096 and then 1808 bytes.
                            while ((sf = inBufferStream.read(buf)) != -1) {
                                outBufferStream.write(buf, 0, sf);
                            }
                            outBufferStream.flush();
                            inBufferStream.close();
                            outBufferStream.close();

                            // loadFile now holds the cached copy's absolute path for the service.
                            loadFile = outF.getAbsolutePath();
                        } else {
                            // A chosen folder with no touchPTT.settings in it ends the import with
                            // the error toast.
                            showToast(R.string.settings_errorsettings);
                            finish();
                            return;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast(R.string.settings_errorsettings);
                        finish();
                        return;
                    }

                }
                startSyncService(command);
            } else {
                showToast(R.string.settings_errorsettings);
                finish();
            }
        } else {
            showToast(R.string.cancel);
            finish();
        }
    }

    /**
     * Ignores null or empty text, so a missing result message adds nothing; each other entry goes
     * on a new line below the existing text.
     */
    private void appendStatus(String text){
        if(text!=null && text.length()>0){
            statusView.setText(statusView.getText()+"\r\n"+text);
        }
    }

    private void startSyncService(String command){
        log(logTag, "startImportSettings");
        log(logTag, "command=" + command);
        log(logTag, "saveDir=" + saveDir);
        log(logTag, "loadFile=" + loadFile);
        // new Handler() binds to the calling thread's looper, which is the main thread here, so
        // service callbacks run on the UI thread.
        MyResultReceiver mReceiver = new MyResultReceiver(new Handler());
        mReceiver.setReceiver(activity);

        // Explicit intent for ImportSettings; the ACTION_SYNC action is carried along with the
        // component.
        Intent intent = new Intent(Intent.ACTION_SYNC, null, activity, ImportSettings.class);
        intent.putExtra("receiver", mReceiver);
        intent.putExtra("command", command);
        intent.putExtra("pppp", savedExtra);
        intent.putExtra("saveDir", saveDir);
        intent.putExtra("loadFile", loadFile);
        startService(intent);
    }

    /**
     * Takes a string resource id, not a literal message.
     */
    private void showToast(int message) {
        Toast.makeText(activity, getText(message), Toast.LENGTH_LONG).show();
    }

    /**
     * Only delegates; picker results come through the two launchers.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // The status view is built in code, with no layout resource; the appendStatus lines
        // accumulate in it.
        statusView = new TextView(this);
        LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        statusView.setLayoutParams(lp);
        statusView.setText("touchPTT Setting Import and Export");
        LinearLayout ll=new LinearLayout(this);
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.addView(statusView);
        setContentView(ll);
        Intent intent = getIntent();
        // Without a command extra, or with any value other than "import" or "export", no picker
        // opens and the activity stays showing only its title.
        if (intent.getStringExtra("command") != null) {
            // resultReceiver is set only here, and onReceiveResult forwards the final codes to it.
            resultReceiver = intent.getParcelableExtra("receiver");
            command = intent.getStringExtra("command");
            savedExtra = intent.getStringExtra("pppp");
            // A recreated activity gets the result of the picker it opened before.
            if ("import".equals(command) && savedInstanceState == null) {
                Intent imIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                importLauncher.launch(imIntent);
                log(logTag,"ACTION_OPEN_DOCUMENT_TREE "+ command);
            } else if ("export".equals(command) && savedInstanceState == null) {
                Intent exIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                exportLauncher.launch(exIntent);
                log(logTag,"ACTION_OPEN_DOCUMENT_TREE "+ command);
            }
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // 123 and 1230 mean work has started, 234 means success, and 345, 2340 and 3450 end the
        // run without the success result code.
        switch (resultCode) {

            // progress started
            case 123:
            case 1230: {
                // Reuses one dialog so repeated start codes don't stack dialogs.
                if (null == progressDialog) {
                    progressDialog = new ProgressDialog(activity);
                }
                progressDialog.setMessage(getText(R.string.loading));
                // Not cancellable, so the user can't dismiss it while the service is still
                // working.
                progressDialog.setCancelable(false);
                progressDialog.show();
                break;
            }
            case 234: {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The 88888 result code is set only on this success path.
                activity.setResult(88888);
                appendStatus(resultData.getString(Intent.EXTRA_TEXT));
                appendStatus("FINISHED!");
                // Forwards the same code and data to the caller's receiver before finishing.
                resultReceiver.send(resultCode, resultData);
                activity.finish();
                break;
            }
            case 345:
            case 2340:
            case 3450: {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // appendStatus skips a null message, so a missing EXTRA_TEXT is harmless here.
                appendStatus(resultData.getString(Intent.EXTRA_TEXT));
                resultReceiver.send(resultCode, resultData);
                activity.finish();
                break;
            }
        }
    }

    /**
     * Only delegates; the permission request above reports through its own callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only delegates; no fields are restored, so a recreated activity starts with empty saveDir
     * and loadFile.
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only delegates; none of the activity's own fields are saved.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Records the latest visibility reported by the keyboard listener.
        keyboardVisible = visible;
        log(logTag, "keyboard visible " + visible);
    }
}
