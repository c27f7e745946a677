package com.evdanor.smsalerts.mobiletext.activities;

import android.Manifest;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdanor.smsalerts.mobiletext.R;
import com.evdanor.smsalerts.mobiletext.adapters.ContactAdapter;
import com.evdanor.smsalerts.mobiletext.models.ModelContacts;
import com.greysonparrelli.permiso.Permiso;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone's contacts; ContactAdapter hands the tapped name back to AddRuleActivity.
 */
public class ContactsActivity extends AppCompatActivity {

    RecyclerView contacts_rcv;
    List<ModelContacts> contacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        // Permiso is a singleton, so it is pointed at this activity before the request below is
        // made.
        Permiso.getInstance().setActivity(this);

        contacts_rcv = findViewById(R.id.contacts_rcv);
        contacts_rcv.setLayoutManager(new LinearLayoutManager(this));
        // The adapter shares this list object, so getContacts refills it in place and only has to
        // notify; assigning a new list would leave the adapter showing the old one.
        contacts_rcv.setAdapter(new ContactAdapter(this, contacts));

        // Contacts are read only once READ_CONTACTS is granted; on denial the list stays empty.
        Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
            @Override
            public void onPermissionResult(Permiso.ResultSet resultSet) {
                if (resultSet.areAllPermissionsGranted()) {
                    getContacts();
                } else {
                    Toast.makeText(ContactsActivity.this, "permission denied.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
                Permiso.getInstance().showRationaleInDialog(null, "Please enable permission to pick a contact.", "Ok", callback);
            }
        }, Manifest.permission.READ_CONTACTS);
    }

    private void getContacts() {
        // Cleared first, so a repeated load does not add every row twice.
        contacts.clear();
        // Phone rows are per number, so a contact with two numbers is listed twice; getString(0)
        // and (1) follow this projection's order: name, then number.
        try (Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            // The query may return a null cursor; the list is then left empty.
            while (cursor != null && cursor.moveToNext()) {
                contacts.add(new ModelContacts(cursor.getString(0), cursor.getString(1)));
            }
        }
        contacts_rcv.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permiso's callback in onCreate only runs if each result is passed on here.
        Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
