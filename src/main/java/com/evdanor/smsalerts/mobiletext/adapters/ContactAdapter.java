/*
 * Shows a list of ModelContacts as cards, each with a name and a number. Tapping a card writes
 * that contact's name into the static AddRuleActivity.contact field and then finishes the hosting
 * activity. The pick is therefore handed back through that shared static, not through a result
 * intent. The context passed in must be an Activity, because the click handler casts it.
 */
package com.evdanor.smsalerts.mobiletext.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.evdanor.smsalerts.mobiletext.R;
import com.evdanor.smsalerts.mobiletext.activities.AddRuleActivity;
import com.evdanor.smsalerts.mobiletext.models.ModelContacts;

import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.mViewHolder> {

    private List<ModelContacts> mlistContacts;
    private Context mContext;
    private LayoutInflater inflater;

    public ContactAdapter(Context mContext, List<ModelContacts> mcontactsList) {
        this.mlistContacts = mcontactsList;
        this.mContext = mContext;
    }

    @Override
    public mViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is fetched again from the stored context each time a holder is created, and
        // the new row is not attached to the parent.
        inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.item_contacts, parent, false);
        mViewHolder viewHolder = new mViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(mViewHolder holder, int position) {

        TextView contact_name = holder.contactName;
        TextView contact_number = holder.contactNumber;

        contact_name.setText(mlistContacts.get(position).getName());
        contact_number.setText(mlistContacts.get(position).getNumber());

        // The name is captured at bind time, so a recycled holder's click handler always uses the
        // contact bound to it last.
        final String name = mlistContacts.get(position).getName();
        final String number = mlistContacts.get(position).getNumber();

        // The cast throws ClassCastException if the adapter was built with a non-Activity context.
        holder.cardView.setOnClickListener(view -> {
            AddRuleActivity.contact = name;
            ((Activity)mContext).finish();
        });
    }

    @Override
    public int getItemCount() {
        return mlistContacts.size();
    }

    /**
     * Caches the name, number and card views of one row so binding does not look them up again.
     */
    public class mViewHolder extends RecyclerView.ViewHolder {

        TextView contactName,contactNumber;
        CardView cardView;

        public mViewHolder(View itemView) {
            super(itemView);

            contactName = itemView.findViewById(R.id.contact_name);
            contactNumber = itemView.findViewById(R.id.contact_number);
            cardView =  itemView.findViewById(R.id.contacts_CardView);
        }
    }
}
