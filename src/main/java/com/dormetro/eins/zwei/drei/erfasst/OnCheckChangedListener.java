/*
 * Callback reporting a row's id and position when its check changes.
 */
package com.dormetro.eins.zwei.drei.erfasst;

public interface OnCheckChangedListener 
{
    void onItemChecked(long id, int position);
    void onItemUnchecked(long id, int position);
}
