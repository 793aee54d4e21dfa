/*
 * List adapter that renders one row per SpesenGroup: a staff header, then one nested block per
 * Baustelle, then one line per allowance entry inside each block. The name order is read once from
 * UserSettings in the constructor and applied to every row built in getView.
 */
package com.dormetro.eins.zwei.drei.erfasst;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eins.zwei.drei.erfasst.R;
import com.dormetro.eins.zwei.drei.erfasst.util.SpesenGroup;
import com.dormetro.eins.zwei.drei.erfasst.util.UserSettings;

import java.util.List;

public class SpesenCursorAdapter extends ArrayAdapter<SpesenGroup> {
    /**
     * 0 = "Vorname Nachname", 1 = "Nachname, Vorname", 2 = "Nachname Vorname". The constructor
     * falls back to 0 for any other stored format.
     */
    private int mNameFormat = 0;

    public SpesenCursorAdapter(Context context,  List<SpesenGroup> spesen) {
        super(context, 0, spesen);
        UserSettings usrSett = new UserSettings(context);
        String nameConvention = usrSett.getNamensformat();
        if(nameConvention.equals("{Nachname} {Vorname}"))
            mNameFormat = 2;
        else if(nameConvention.equals("{Nachname}, {Vorname}"))
            mNameFormat = 1;
        else
            mNameFormat = 0;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is ignored, so the nested views
        // added below never pile up on a reused row.
        View rowView = inflater.inflate(R.layout.spesen_row, null);
        LinearLayout viewRow = (LinearLayout) rowView.findViewById(R.id.layout);
        TextView txtMitarbeiter = (TextView)viewRow.findViewById(R.id.tv_mitarbeiter);
        SpesenGroup spesen = getItem(position);
        String name;
        switch(mNameFormat) {
            // default sits above case 0, so an unknown format code prints Vorname first.
            default:
            case 0:
                name = String.format("%s %s", spesen.Vorname, spesen.Nachname);
                break;
            case 1:
                name = String.format("%s, %s", spesen.Nachname, spesen.Vorname);
                break;
            case 2:
                name = String.format("%s %s", spesen.Nachname, spesen.Vorname);
                break;
        }
        // The PersonalID prefix appears only when it is set; e.g. Vorname A, Nachname B, format 1
        // and PersonalID 7 give "[7] B, A".
        if(TextUtils.isEmpty(spesen.PersonalID)) {
            txtMitarbeiter.setText(name);
        }
        else {
            txtMitarbeiter.setText("[" + spesen.PersonalID + "] " + name);
        }

        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. This one params object, with
        // its 5 px left margin, is shared by every Baustelle block and entry line added below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(5,0,0,0);

        for(SpesenGroup.BaustelleGroup bstGroup : spesen.Baustellen) {
            View bstView = inflater.inflate(R.layout.spesen_item_group, null);
            viewRow.addView(bstView, params);
            TextView txtBaustelle = (TextView)bstView.findViewById(R.id.baustelle);
            if(TextUtils.isEmpty(bstGroup.ID)) {
                txtBaustelle.setText(bstGroup.Name);
            }
            else {
                txtBaustelle.setText("[" + bstGroup.ID + "] " + bstGroup.Name);
            }

            for(SpesenGroup.SpesenItem item : bstGroup.Spesen) {

                View view2 = inflater.inflate(R.layout.spesen_item, null);
                ((LinearLayout) bstView).addView(view2, params);


                ImageButton btnEdit = (ImageButton)view2.findViewById(R.id.edit);
                TextView txtName = (TextView)view2.findViewById(R.id.txt_kosten_name);
                TextView txtBetrag = (TextView)view2.findViewById(R.id.tv_betrag);
                TextView txtText = (TextView)view2.findViewById(R.id.txt_text);

                // The entry's _id travels in the edit button's tag; no click handler is set on the
                // button here.
                btnEdit.setTag(item._id);
                txtName.setText(item.Kostentyp);
                // BOOL entries hide the amount with INVISIBLE, which still reserves its space.
                // Other types show the value, a space and the unit.
                if("BOOL".equalsIgnoreCase(item.WertTyp)) {
                    txtBetrag.setVisibility(View.INVISIBLE);
                }
                else {
                    txtBetrag.setText(String.valueOf(item.Wert) + ' ' + item.Einheit);
                }

                txtText.setText(item.Text);
                // An empty note is set to GONE, so entries without a note take no extra height.
                txtText.setVisibility(TextUtils.isEmpty(item.Text) ? View.GONE : View.VISIBLE);
            }
        }

        return rowView;
    }
}
