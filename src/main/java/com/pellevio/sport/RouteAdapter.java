/*
 * Adapts a list of RouteData to route_row views with three lines: the name, the length with an
 * optional time, and the added date with an optional description. getView reuses a recycled row
 * when one is passed in, and it fills each text view only if the layout contains it.
 */
package com.pellevio.sport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class RouteAdapter extends ArrayAdapter<RouteData> {

    /**
     * This is the same list reference given to the superclass, and getView indexes it by position.
     */
    public ArrayList<RouteData> items;

    public RouteAdapter(Context context, int textViewResourceId, ArrayList<RouteData> items) {
        super(context, textViewResourceId, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A new row is inflated only when there is no recycled view to reuse.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.route_row, null);
        }

        RouteData rd = items.get(position);
        if (rd != null) {
            TextView tt = (TextView) v.findViewById(R.id.toptext);
            TextView bt = (TextView) v.findViewById(R.id.bottomtext);
            TextView bt2 = (TextView) v.findViewById(R.id.bottomtext2);
            String s="";
            
            if (tt != null) {
                tt.setText(rd.routeName);
            }
            
            if (bt != null) {
                String routeLengthStr="Length: ";
                // Below 1000 the length is cut to whole metres, so 999.9 shows as 999 m. Otherwise
                // it is divided by 1000 first, so 1500 becomes 1.5 before rounding.
                if(rd.routeLength < 1000) {
                    routeLengthStr += (int)rd.routeLength + " m";
                } else {
                    routeLengthStr += Utility.roundTwoDecimals(rd.routeLength/1000) + " km";
                }
                
                //show time if there is one
                String timeStr = "";
                // A value of -1 marks a route with no recorded time, so the time part stays empty.
                if (rd.time_elapsed != -1) {
                    timeStr = ", Time: " + Utility.getTimeStringFromIntValue((int)rd.time_elapsed);
                }

                s = routeLengthStr + timeStr;
                bt.setText(s);
            }
            
            if (bt2 != null) {
                // date_time_added is read as milliseconds since the epoch and shown in GMT.
                Date date = new Date(rd.date_time_added);
                s = "Info: " + date.toGMTString();

                //add additional route info if exists
                if (rd.routeDescription.trim().length() > 0) {
                    s = s + ", " + rd.routeDescription;
                }

                bt2.setText(s);
            }
            
        }

        return v;
    }

}
