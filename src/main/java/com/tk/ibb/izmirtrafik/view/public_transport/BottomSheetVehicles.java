/*
 * Shows one checkbox per transport type and reports which types are selected. onFinishInflate tags
 * each box with its type id. setupData sets the initial checks and then attaches one shared
 * listener that rebuilds the whole selection from all five boxes on every change. The reported set
 * is never the full list: all checked is sent as an empty set, and an empty or null set on input
 * checks every box.
 */
package com.tk.ibb.izmirtrafik.view.public_transport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.public_transport.crws.CrwsEnums;

import java.util.HashSet;

public class BottomSheetVehicles extends LinearLayout {
    private ImageView ivCancel;
    private CheckBox cbBus, cbTram, cbMetro, cbShip, cbUrbanTrain;
    /**
     * Fixed order of the boxes; the listener and setupData walk this array, and its length is the
     * count that means every type is checked.
     */
    private CheckBox[] checkBoxes;

    private Context mContext;
    private IBottomSheetCallbacks callbacks;


    public interface IBottomSheetCallbacks {
        void onBtsClose();
        void onCheckBoxesChanged(HashSet<Integer> transportTypes);
    }

    public BottomSheetVehicles(Context context) {
        this(context, null);
    }

    public BottomSheetVehicles(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetVehicles(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ivCancel = (ImageView)findViewById(R.id.iv_cancel);
        cbBus = (CheckBox)findViewById(R.id.cb_bus);
        cbTram = (CheckBox)findViewById(R.id.cb_tram);
        cbMetro = (CheckBox)findViewById(R.id.cb_metro);
        cbShip = (CheckBox)findViewById(R.id.cb_ship);
        cbUrbanTrain = (CheckBox)findViewById(R.id.cb_train);

        cbBus.setTag(CrwsEnums.CrwsTrType.BUS);
        cbTram.setTag(CrwsEnums.CrwsTrType.TRAM);
        cbMetro.setTag(CrwsEnums.CrwsTrType.METRO);
        cbShip.setTag(CrwsEnums.CrwsTrType.SHIP);
        cbUrbanTrain.setTag(CrwsEnums.CrwsTrType.TRAIN);

        checkBoxes = new CheckBox[] {cbBus, cbTram, cbMetro, cbShip, cbUrbanTrain };
    }

    /**
     * Null and empty both mean every type is selected, matching how the listener reports all
     * checked.
     */
    public void setupData(HashSet<Integer> transportTypes, IBottomSheetCallbacks callbacks) {
        if(transportTypes == null) {
            transportTypes = new HashSet<>();
        }

        this.callbacks = callbacks;

        ivCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                callbacks.onBtsClose();
            }
        });

        final CompoundButton.OnCheckedChangeListener checkedChangedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                HashSet<Integer> transportTypes = new HashSet<>();

                for(CheckBox checkbox: checkBoxes) {
                    // The tag is the type id set in onFinishInflate, so this unboxes it to an int.
                    int vehicleId = (int)checkbox.getTag();

                    if(checkbox.isChecked()) {
                        transportTypes.add(vehicleId);
                    }
                }
                if(transportTypes.size() == 0) { //at least one must be checked
                    // Clicking the box that was just unchecked checks it again. That runs this
                    // listener once more with one type checked, and it reports that single type.
                    compoundButton.performClick();
                } else {
                    if(transportTypes.size() == checkBoxes.length) {
                        transportTypes = new HashSet<>(); //all checked is reported as an empty set
                    }
                    if(callbacks != null) {
                        callbacks.onCheckBoxesChanged(transportTypes);
                    }
                }
            }
        };

        // Containment is tested with each box's tag, so transportTypes must hold the same ids the
        // boxes are tagged with.
        boolean checkAll = transportTypes.size() == 0;

        for(CheckBox checkbox: checkBoxes) {
            // The listener is detached during setChecked, so the initial state is not reported.
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setChecked(checkAll || transportTypes.contains(checkbox.getTag()));
            checkbox.setOnCheckedChangeListener(checkedChangedListener);
        }
    }
}
