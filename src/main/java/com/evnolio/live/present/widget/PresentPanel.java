package com.evnolio.live.present.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnolio.live.R;
import com.evnolio.live.present.adapter.PresentAdapter;
import com.evnolio.live.present.bean.Present;

/**
 * The gift panel at the bottom of a call or chat: the gift grid, the balance, a recharge link and the button that sends
 * the chosen gift (one a tap; taps in a row make a combo). In FEMALE mode prices show as money (gold / ratio) and the
 * button carries the caller's label.
 */
public class PresentPanel extends LinearLayout {
    public enum UserMode { MALE, FEMALE }

    public interface onActionListener {
        void onShowStart();

        void onHideEnd();

        void onPresent(Present present);

        void onCharge();
    }

    private final GridView grid;
    private final TextView balance;
    private final TextView send;
    private PresentAdapter adapter;
    private onActionListener listener;

    public PresentPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_present_panel, this, true);
        grid = findViewById(R.id.gv_present);
        balance = findViewById(R.id.tv_balance);
        send = findViewById(R.id.tv_send);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            adapter.setSelected(position);
            adapter.notifyDataSetChanged();
        });
        send.setOnClickListener(v -> {
            if (adapter == null || adapter.getSelected() < 0 || listener == null) return;
            Present chosen = adapter.getItem(adapter.getSelected());
            Present present = new Present();
            present.setId(chosen.getId());
            present.setName(chosen.getName());
            present.setImg(chosen.getImg());
            present.setPrice(chosen.getPrice());
            present.setType(chosen.getType());
            present.setCount(1);
            listener.onPresent(present);
        });
        findViewById(R.id.tv_charge).setOnClickListener(v -> {
            if (listener != null) listener.onCharge();
        });
        setVisibility(GONE);
    }

    /** Sending mode. */
    public void initData(PresentAdapter adapter) {
        setAdapter(adapter, UserMode.MALE, 0, getContext().getString(R.string.send));
    }

    public void setAdapter(PresentAdapter adapter, UserMode mode, int ratio, String label) {
        this.adapter = adapter;
        if (adapter != null) adapter.setRatio(mode == UserMode.FEMALE ? ratio : 0);
        grid.setAdapter(adapter);
        send.setText(label);
    }

    public void setOnItemClickListener(onActionListener listener) {
        this.listener = listener;
    }

    public void setBalance(int gold) {
        balance.setText(getContext().getString(R.string.balance, gold));
    }

    public void showPanel() {
        setVisibility(VISIBLE);
        if (listener != null) listener.onShowStart();
    }

    public void hidePanel() {
        setVisibility(GONE);
        if (listener != null) listener.onHideEnd();
    }

    public void hidePanelForce() {
        hidePanel();
    }

    /** The grid again after a gift went out (a backpack gift's stock changes). */
    public void refreshBackpackGift(Present present) {
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
