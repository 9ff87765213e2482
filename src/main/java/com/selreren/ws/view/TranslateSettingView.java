/*
 * Binds a settings panel to the static SelreRenConfig state: five color swatches, two translation
 * switches and two language rows. Each tap writes the config first and then redraws the widget
 * from the stored value. Tapping a language row hides the panel and shows a RecyclerView of
 * SelreRenConfig.Languages with the current language marked. Picking an entry stores its code,
 * updates the row label and brings the panel back. init must run initView before initState,
 * because initState uses the child views that initView looks up.
 */
package com.selreren.ws.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreren.ws.R;
import com.selreren.ws.bean.LangItem;
import com.selreren.ws.utils.SelreRenConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows either the settings panel or the language list, never both. It reads and writes the static
 * SelreRenConfig state directly.
 */
public class TranslateSettingView extends FrameLayout {

    private Context context;
    private View rootView;
    private View tvTitle;
    private View llPanel;
    private RecyclerView rvLang;
    private View flTranslateGroup;
    private SwitchCompat swTranslateGroup;
    private View flTranslateSend;
    private SwitchCompat swTranslateSend;
    private View flMyLang;
    private TextView tvMyLang;
    private View flFriendLang;
    private TextView tvFriendLang;
    private ColorItemView civ1;
    private ColorItemView civ2;
    private ColorItemView civ3;
    private ColorItemView civ4;
    private ColorItemView civ5;
    /**
     * Kept in the same order as SelreRenConfig.TEXT_COLORS, so the swatch at index i stands for
     * TEXT_COLORS[i] in both setup and click handling.
     */
    private List<ColorItemView> colorItemViews=new ArrayList<>(5);

    private Adapter adapter;
    private LinearLayoutManager layoutManager;

    public TranslateSettingView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public TranslateSettingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TranslateSettingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public TranslateSettingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        initView();
        initState();
    }


    private void initView() {
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_translate_setting, this, true);
        tvTitle = rootView.findViewById(R.id.tv_title);
        rvLang = rootView.findViewById(R.id.rv_Lang);
        llPanel = rootView.findViewById(R.id.ll_panel);
        flTranslateGroup = rootView.findViewById(R.id.fl_translate_group);
        swTranslateGroup = rootView.findViewById(R.id.sw_translate_group);
        flTranslateSend = rootView.findViewById(R.id.fl_translate_send);
        swTranslateSend = rootView.findViewById(R.id.sw_translate_send);
        flMyLang = rootView.findViewById(R.id.fl_my_lang);
        tvMyLang = rootView.findViewById(R.id.tv_my_lang);
        flFriendLang = rootView.findViewById(R.id.fl_friend_lang);
        tvFriendLang = rootView.findViewById(R.id.tv_friend_lang);
        civ1 = rootView.findViewById(R.id.civ1);
        civ2 = rootView.findViewById(R.id.civ2);
        civ3 = rootView.findViewById(R.id.civ3);
        civ4 = rootView.findViewById(R.id.civ4);
        civ5 = rootView.findViewById(R.id.civ5);
        colorItemViews.add(civ1);
        colorItemViews.add(civ2);
        colorItemViews.add(civ3);
        colorItemViews.add(civ4);
        colorItemViews.add(civ5);
        // Fills both language labels. If several items share a code, the last match wins.
        for (LangItem item : SelreRenConfig.Languages) {
            if (item.code.equals(SelreRenConfig.myLang)) {
                tvMyLang.setText(item.name);
            }
            if (item.code.equals(SelreRenConfig.friendLang)) {
                tvFriendLang.setText(item.name);
            }
        }
        // Expects TEXT_COLORS to hold at most five entries: a sixth would make
        // colorItemViews.get(5) throw. With fewer, the extra swatches keep the paint's default
        // color.
        for (int i = 0; i < SelreRenConfig.TEXT_COLORS.length; i++) {
            colorItemViews.get(i).setColor(SelreRenConfig.TEXT_COLORS[i]);
        }
        for (int i=0;i<colorItemViews.size();i++){
            colorItemViews.get(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Finds the tapped swatch by identity, selects only that one and saves the
                    // color at the same index. For example, tapping civ3 gives j = 2, which stores
                    // TEXT_COLORS[2].
                    for (int j=0;j<colorItemViews.size();j++){
                        ColorItemView itemView = colorItemViews.get(j);
                        if (itemView==view){
                            itemView.setSelected(true);
                            SelreRenConfig.setTextColor(SelreRenConfig.TEXT_COLORS[j]);
                        }else {
                            itemView.setSelected(false);
                        }
                    }
                }
            });
        }

        flTranslateGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch is set from the stored flag after toggling, so it mirrors the config
                // instead of flipping on its own.
                SelreRenConfig.toggleTransGroupChat();
                swTranslateGroup.setChecked(SelreRenConfig.transGroupChat);
            }
        });
        flTranslateSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SelreRenConfig.toggleTransSend();
                swTranslateSend.setChecked(SelreRenConfig.tranSend);
            }
        });
        // The friend row opens the list with my = false, so a pick writes friendLang; the
        // my-language row below passes true.
        flFriendLang.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showRV(false);
            }
        });
        flMyLang.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showRV(true);
            }
        });
    }

    private void initState() {
        // If textColor matches none of the colors, no swatch starts selected. If TEXT_COLORS holds
        // the same value twice, both swatches are selected.
        for (int i = 0; i < SelreRenConfig.TEXT_COLORS.length; i++) {
            if (SelreRenConfig.textColor==SelreRenConfig.TEXT_COLORS[i]){
                colorItemViews.get(i).setSelected(true);
            }
        }
        swTranslateGroup.setChecked(SelreRenConfig.transGroupChat);
        swTranslateSend.setChecked(SelreRenConfig.tranSend);
        setLanguageName(SelreRenConfig.myLang, tvMyLang);
        setLanguageName(SelreRenConfig.friendLang, tvFriendLang);
    }

    /**
     * Linear search by code. If no item matches, the label keeps its previous text.
     */
    private void setLanguageName(String code, TextView textView) {
        for (int i = 0; i < SelreRenConfig.Languages.size(); i++) {
            LangItem item = SelreRenConfig.Languages.get(i);
            if (item.code.equals(code)) {
                textView.setText(item.name);
            }
        }
    }

    /**
     * Marks isSelected on the shared LangItem objects, which the adapter reads for its radio
     * buttons. If the current code is not found, no item is marked and the list scrolls to
     * position 0.
     */
    private void showRV(boolean my) {
        rvLang.setVisibility(VISIBLE);
        llPanel.setVisibility(GONE);
        String code = my ? SelreRenConfig.myLang : SelreRenConfig.friendLang;
        int selectPosition=0;
        for (int i = 0; i < SelreRenConfig.Languages.size(); i++) {
            LangItem item = SelreRenConfig.Languages.get(i);
            if (item.code.equals(code)) {
                item.isSelected=true;
                selectPosition=i;
            }else {
                item.isSelected=false;
            }
        }

        // The adapter and layout manager are created on the first call only. Later calls refresh
        // the rows so the radio buttons reflect the flags set above.
        if (adapter == null) {
            layoutManager = new LinearLayoutManager(context);
            rvLang.setLayoutManager(layoutManager);
            adapter = new Adapter(context);
            rvLang.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // Brings the current language into view. For example, a code found at index 12 scrolls to
        // row 12.
        layoutManager.scrollToPosition(selectPosition);
        // The listener is replaced on every call and captures my, so one adapter serves both
        // language rows. The row opened last decides which setting a pick writes.
        adapter.setOnItemClickListener(new Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                if (my) {
                    SelreRenConfig.setMyLang(SelreRenConfig.Languages.get(position).code);
                    setLanguageName(SelreRenConfig.myLang, tvMyLang);
                } else {
                    SelreRenConfig.setFriendLang(SelreRenConfig.Languages.get(position).code);
                    setLanguageName(SelreRenConfig.friendLang, tvFriendLang);
                }
                // Returning to the panel leaves the isSelected flags as they are; the next showRV
                // call resets them.
                rvLang.setVisibility(GONE);
                llPanel.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Reads SelreRenConfig.Languages directly instead of holding its own list, so the row count
     * and contents follow that shared list.
     */
    private static class Adapter extends RecyclerView.Adapter<Holder> {
        private Context context;
        private OnItemClickListener listener;


        public Adapter(Context context) {
            super();
            this.context = context;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_lang, parent, false);
            // Attached once per created row view. The position is looked up at click time because
            // recycled views are bound to different rows.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    int childAdapterPosition = ((RecyclerView) parent).getChildAdapterPosition(view);
                    // Needs setOnItemClickListener to have run first; showRV sets it right after
                    // it creates the adapter.
                    listener.onItemClick(childAdapterPosition, view);
                }
            });
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            LangItem item = SelreRenConfig.Languages.get(position);
            holder.tv.setText(item.name);
            // Shows the isSelected flag that showRV set for the language being edited.
            holder.rb.setChecked(item.isSelected);
        }

        @Override
        public int getItemCount() {
            return SelreRenConfig.Languages.size();
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }


        interface OnItemClickListener {
            void onItemClick(int position, View view);
        }
    }

    /**
     * Looks up the radio button and label once per row view, so onBindViewHolder only sets their
     * values.
     */
    private static class Holder extends RecyclerView.ViewHolder {

        private final RadioButton rb;
        private final TextView tv;

        public Holder(@NonNull View itemView) {
            super(itemView);
            rb = itemView.findViewById(R.id.rb);
            tv = itemView.findViewById(R.id.tv_lang_name);
        }
    }
}
