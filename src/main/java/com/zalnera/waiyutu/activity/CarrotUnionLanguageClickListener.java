/*
 * Handles a tap on a language in the picker dialog by adding a new attach for that language to the
 * activity's attaches list. It then updates attachCount, marks the activity as changed and
 * refreshes the dialog owner's adapter so the new entry is drawn.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;
import android.widget.AdapterView;

import com.zalnera.waiyutu.model.Attach;
import com.zalnera.waiyutu.model.Languages;

class CarrotUnionLanguageClickListener implements AdapterView.OnItemClickListener {
    final CarrotUnionActivity.AttachAdapter.AddLanguageListener.LanguagePicker parentRef;

    CarrotUnionLanguageClickListener(CarrotUnionActivity.AttachAdapter.AddLanguageListener.LanguagePicker picker) {
        this.parentRef = picker;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The row id, not the position, is used as the index into activity.languages; a negative
        // id adds nothing.
        int i = (int) id;
        if (i > -1) {
            this.parentRef.itemsOwner.dialogOwner.activity.selectedLanguage = (Languages) this.parentRef.itemsOwner.dialogOwner.activity.languages.get(i);
            // A fresh Attach copies lang_id, name and align from the chosen language, and nothing
            // checks for an existing entry, so tapping the same language twice appends it twice.
            this.parentRef.itemsOwner.dialogOwner.activity.currentAttach = new Attach();
            this.parentRef.itemsOwner.dialogOwner.activity.currentAttach.lang_id = this.parentRef.itemsOwner.dialogOwner.activity.selectedLanguage.lang_id;
            this.parentRef.itemsOwner.dialogOwner.activity.currentAttach.lang_name = this.parentRef.itemsOwner.dialogOwner.activity.selectedLanguage.name;
            this.parentRef.itemsOwner.dialogOwner.activity.currentAttach.align = this.parentRef.itemsOwner.dialogOwner.activity.selectedLanguage.align;
            this.parentRef.itemsOwner.dialogOwner.activity.attaches.add(this.parentRef.itemsOwner.dialogOwner.activity.currentAttach);
            // attachCount is set to the list size after the add, so it matches the list.
            this.parentRef.itemsOwner.dialogOwner.activity.attachCount = this.parentRef.itemsOwner.dialogOwner.activity.attaches.size();
            // changed is set before the adapter is notified so the activity sees the edit.
            this.parentRef.itemsOwner.dialogOwner.activity.changed = true;
            this.parentRef.itemsOwner.dialogOwner.notifyDataSetChanged();
        }
    }
}
