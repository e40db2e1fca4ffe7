package com.selleto.gtap.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public abstract class GenericAdapter<T> extends ArrayAdapter<T> {
  protected Context context;
  protected LayoutInflater inflater;

  View row;
  Object viewHolder;

  public GenericAdapter(Context ctx) {
    super(ctx, 0);
    this.inflater = LayoutInflater.from(ctx);
    this.context = ctx;
  }

  // get the id pointing to a xml file representing the row layout
  protected abstract int getRootLayoutResId();

  // builds a view holder and stores the elements pointers in it
  protected abstract Object buildViewHolder(View row);

  // sets the values of view elements
  protected abstract void customizeView(View row, Object viewHolder, int position);

  @Override
  public final View getView(final int position, View convertView, ViewGroup parent) {
    // CHECKSTYLE:OFF
    row = convertView;
    if (row == null) {
      // Inflated with a null parent, so layout parameters from the root of the XML are not
      // applied.
      row = inflater.inflate(getRootLayoutResId(), null);

      // build view holder
      viewHolder = buildViewHolder(row);
      // The holder is stored on the row so that recycled views can reuse it without another
      // lookup.
      row.setTag(viewHolder);

    }
    else {
      viewHolder = convertView.getTag();
    }
    customizeView(row, viewHolder, position);
    // CHECKSTYLE:ON
    return row;
  }
}
