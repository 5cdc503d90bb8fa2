/*
 * Adapts the member list with an offset of one. The count is the size minus one, and rows read
 * from the next index. Each row shows the avatar, name, distance, formatted optime, models and an
 * age badge styled by sex. The reject view appears only when manageable and calls approveMember on
 * the context, which must be a MemberListActivity.
 */
package com.selrilin.moto.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrilin.moto.R;
import com.selrilin.moto.entity.ContactsEntity;
import com.selrilin.moto.ui.MemberListActivity;
import com.selrilin.moto.utils.AppUtils;
import com.selrilin.moto.utils.ImageLoader;

import java.util.List;

/**
 * The members after the first (the list's header shows the first): item i is members[i + 1].
 */
public class MemberAdapter extends BaseAdapter {
    private final Context context;
    private final List<ContactsEntity> members;
    private boolean manageable;

    public MemberAdapter(Context context, List<ContactsEntity> members) {
        this.context = context;
        this.members = members;
    }

    public void setManageable(boolean manageable) {
        this.manageable = manageable;
    }

    @Override
    public int getCount() {
        // With four members there are three rows, with one member none, and an empty list gives 0
        // instead of -1.
        return Math.max(members.size() - 1, 0);
    }

    @Override
    public Object getItem(int position) {
        return members.get(position + 1);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not a member id.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.member_list_item, parent, false);
        }
        // Row 0 shows members.get(1), so the index is always one ahead of position.
        ContactsEntity member = members.get(position + 1);
        ImageLoader.getInstance().displayImage((ImageView) view.findViewById(R.id.member_item_icon),
                member.getHeadImg(), R.drawable.account_default, 20);
        ((TextView) view.findViewById(R.id.member_item_name)).setText(member.getNickName());
        ((TextView) view.findViewById(R.id.member_item_distance)).setText(member.getDistance());
        ((TextView) view.findViewById(R.id.member_item_time)).setText(AppUtils.formatTime(member.getOptime()));
        ((TextView) view.findViewById(R.id.member_item_car)).setText(member.getModels());
        TextView ageView = (TextView) view.findViewById(R.id.member_item_age);
        // Only the exact text 女 picks the girl background, icon and color; any other value gets
        // the boy style.
        boolean girl = member.getSex().equals("女");
        ageView.setBackgroundResource(girl ? R.drawable.girl_bg : R.drawable.boy_bg);
        ageView.setCompoundDrawablesWithIntrinsicBounds(girl ? R.drawable.girl_icon : R.drawable.boy_icon, 0, 0, 0);
        ageView.setTextColor(context.getResources().getColor(girl ? R.color.girl_text_color : R.color.boy_text_color));
        ageView.setText(member.getAge());
        View rejectView = view.findViewById(R.id.member_item_reject);
        // Visibility is set on every bind, so recycled rows follow the current manageable flag.
        rejectView.setVisibility(manageable ? View.VISIBLE : View.GONE);
        // approveMember receives the row position, which is one less than the member's index: row
        // 0 refers to members[1].
        rejectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MemberListActivity) context).approveMember(position);
            }
        });
        return view;
    }
}
