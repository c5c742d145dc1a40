package com.weldenor.aladdinmobile.activity.nas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.weldenor.aladdinmobile.R;
import com.weldenor.aladdinmobile.controller.RemoteNASPairController;
import com.weldenor.aladdinmobile.manager.DialogManager;
import com.weldenor.commoninterface.utils.BaseTextUtils;

/**
 * Asks for a name and creates that folder in the folder given by the extras "disk" and "path".
 * The result is RESULT_OK with the new folder's name in the extra "name".
 */
public class CreateFolderActivity extends BaseActivity {

    private EditText nameField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_folder);
        setToolbarWithoutSettingsIcon(getString(R.string.CreateFolder));
        nameField = (EditText) findViewById(R.id.folder_name);
        findViewById(R.id.create_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createFolder();
            }
        });
    }

    private void createFolder() {
        // The name is trimmed, and the trimmed form is the one that is checked, sent and returned
        // to the caller.
        String name = nameField.getText().toString().trim();
        // An empty or invalid name is refused before any request is made.
        if (name.isEmpty() || !BaseTextUtils.validateName(name)) {
            DialogManager.showDialog(this, R.string.InvalidName);
            return;
        }
        // The dialog is hidden by ChangeResultCallback, whether the box answers or not.
        showLoadingDialog(false);
        RemoteNASPairController controller = app.getAladdinController().getRemoteNASController();
        // The extras are passed on unchecked; if the caller did not set them, they are null.
        controller.getRestClient().createNewFolder(new CreateFolderCallback(name), controller.getDevicePort(),
                getIntent().getStringExtra("disk"), getIntent().getStringExtra("path"), name);
    }

    /** A refused folder (e.g. permission denied) or no answer shows a dialog. */
    class CreateFolderCallback extends ChangeResultCallback {
        private final String name;

        CreateFolderCallback(String name) {
            super(CreateFolderActivity.this);
            this.name = name;
        }

        @Override
        protected void onChanged() {
            // The caller receives the trimmed name, which is the one the folder was created with.
            setResult(RESULT_OK, new Intent().putExtra("name", name));
            finish();
        }
    }
}
