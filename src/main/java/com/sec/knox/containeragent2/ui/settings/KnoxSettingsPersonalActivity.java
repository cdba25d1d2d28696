/*
 * Lets the current user view and edit their persona's display name and icon. onCreate loads the
 * original name and icon from PersonaManager into the text field and image. Tapping the image
 * opens an image picker, and its result is decoded into a pending bitmap. The save menu action
 * writes only what changed back to PersonaManager; nothing is written before that, and cancel or
 * home discards the edits.
 */
package com.sec.knox.containeragent2.ui.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.sec.knox.containeragent2.KnoxLog;
import com.sec.knox.containeragent2.R;

public class KnoxSettingsPersonalActivity extends Activity {

    private EditText et_knoxName = null;

    private ImageView iv_knoxIcon = null;

    private ActionBar actionBar = null;

    private String knoxName = null;

    private String origianlKnoxName = null;

    /**
     * Bitmap picked by the user, null until one is decoded; it is written only by the save action.
     */
    private Bitmap knoxIcon = null;

    private Bitmap origianlKnoxIcon = null;

    private PersonaManager mPersona = null;

    /**
     * Current user id, set in onCreate; loading and saving happen only when it is at least 100 and
     * PersonaManager reports that it exists.
     */
    private int personaID = -1;

    protected void onCreate(Bundle savedInstanceState) {
        KnoxLog.i("ContainerAgent2", "onCreate");
        setContentView(R.layout.knoxsettingspersonal);
        super.onCreate(savedInstanceState);

        personaID = UserHandle.myUserId();
        /**
         * set up action bar
         */
        actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        et_knoxName = (EditText) findViewById(R.id.knox_name);

        iv_knoxIcon = (ImageView) findViewById(R.id.knox_icon);

        iv_knoxIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 1 routes the picked image to the matching branch in
                // onActivityResult.
                startActivityForResult(Intent.createChooser(intent,
                        "Complete action using"), 1);
            }
        });

        // get Knox name and icon
        mPersona = (PersonaManager) this.getSystemService("persona");
        // For any other user, the original name and icon stay null and the fields are not filled.
        if (personaID >= 100 && mPersona.exists(personaID)) {
            origianlKnoxName = mPersona.getPersonaInfo(personaID).name;
            origianlKnoxIcon = mPersona.getPersonaIcon(personaID);
            KnoxLog.i("ContainerAgent2", "get Knox(" + personaID + ") name : "
                    + origianlKnoxName);
            KnoxLog.i("ContainerAgent2", "get Knox(" + personaID + ") icon : "
                    + origianlKnoxIcon.toString());
            // set name and icon
            et_knoxName.setText(origianlKnoxName);
            iv_knoxIcon.setImageBitmap(origianlKnoxIcon);
        }
    }

    @Override
    protected void onResume() {
        KnoxLog.i("ContainerAgent2", "onResume");
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.knox_actiionbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Home and cancel share one branch, which finishes without writing anything.
            case android.R.id.home:
            case R.id.action_cancel:
                KnoxLog.i("ContainerAgent2", "finish activity");
                finish();
                break;
            case R.id.action_save:
                KnoxLog.i("ContainerAgent2", "save changes");
                // Same check as in onCreate, so the original values compared below were loaded.
                if (personaID >= 100 && mPersona.exists(personaID)) {
                    knoxName = et_knoxName.getText().toString();
                    // An empty name, or one equal to the original, is not written.
                    if (knoxName != null && knoxName.length() > 0
                            && !origianlKnoxName.equals(knoxName)) {
                        KnoxLog.i("ContainerAgent2", "set Knox(" + personaID
                                + ") name : " + knoxName);
                        mPersona.setPersonaName(personaID, knoxName);
                    }
                    // The icon is written only when an image was picked and its pixels differ from
                    // the original according to Bitmap.sameAs.
                    if (knoxIcon != null && !origianlKnoxIcon.sameAs(knoxIcon)) {
                        KnoxLog.i("ContainerAgent2", "set Knox(" + personaID
                                + ") icon : " + knoxIcon.toString());
                        mPersona.setPersonaIcon(personaID, knoxIcon);
                    }
                }
                finish();
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        KnoxLog.i("ContainerAgent2", "onActivityResult");
        KnoxLog.i("ContainerAgent2", "requestCode : " + requestCode
                + "resultCode : intent : " + data);
        // Resolves the picked content URI to a file path through the MediaStore DATA column, then
        // decodes that file.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    if (data == null)
                        break;
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {
                        MediaStore.Images.Media.DATA
                    };

                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    String iconPath = null;
                    if (cursor != null) {
                        try {
                            // getColumnIndex gives -1 for a missing column, so the path stays null
                            // in that case and for an empty cursor; the finally block closes the
                            // cursor either way.
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            if (cursor.moveToFirst() && columnIndex >= 0)
                                iconPath = cursor.getString(columnIndex);
                        } finally {
                            cursor.close();
                        }
                    }
                    KnoxLog.i("ContainerAgent2", "Knox icon : " + iconPath);
                    // No path (no cursor, no row or no DATA column) is ignored like a result
                    // without data.
                    if (iconPath == null)
                        break;
                    // decodeFile returns null for a file it cannot decode. The new value replaces
                    // any earlier pick and is shown at once, but it is not saved yet.
                    knoxIcon = BitmapFactory.decodeFile(iconPath);
                    iv_knoxIcon.setImageBitmap(knoxIcon);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
