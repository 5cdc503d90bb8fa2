/*
 * Inflates a contacts_item row or reuses one, then fills the avatar, the nickname and a line of
 * text that depends on groupMode. One listener is bound to both buttons; it maps agree to 1 and
 * refuse to 2 and calls approveItem on the adapter's context. That context must therefore be an
 * InviteBaseActivity.
 */
package com.selrilin.moto.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrilin.moto.R;
import com.selrilin.moto.entity.ContactsEntity;
import com.selrilin.moto.ui.InviteBaseActivity;
import com.selrilin.moto.utils.ImageLoader;

import java.util.List;

/**
 * A row per waiting request, with agree and refuse buttons that answer through the screen's
 * approveItem.
 */
public class ContactsAdapter extends ArrayAdapter<ContactsEntity> {
    /**
     * getView reads this flag, so rows already on screen change only when the list redraws them.
     */
    private boolean groupMode;

    public ContactsAdapter(Context context, List<ContactsEntity> contacts) {
        super(context, 0, contacts);
    }

    public void setGroupMode(boolean groupMode) {
        this.groupMode = groupMode;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.contacts_item, parent, false);
        }
        ContactsEntity contact = getItem(position);
        ImageLoader.getInstance().displayImage((ImageView) view.findViewById(R.id.contacts_item_icon),
                contact.getHeadImg(), R.drawable.account_default, 20);
        ((TextView) view.findViewById(R.id.contacts_item_name)).setText(contact.getNickName());
        ((TextView) view.findViewById(R.id.contacts_item_text)).setText(groupMode ? "申请加入群" : "请求添加你为好友");
        // A new listener per bind captures this call's position, so a reused row acts on the item
        // it shows now, not on its earlier one.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InviteBaseActivity) getContext()).approveItem(position, v.getId() == R.id.contacts_item_agree ? 1 : 2);
            }
        };
        view.findViewById(R.id.contacts_item_agree).setOnClickListener(listener);
        view.findViewById(R.id.contacts_item_refuse).setOnClickListener(listener);
        return view;
    }
}
