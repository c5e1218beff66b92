/*
 * Adapter for a navigation list whose items are string resource ids. Each row inflates the
 * navigation_button layout, shows the localized text of the item's string as its caption, and
 * picks an icon by matching that same id against known strings.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

public class NavigationAdapter extends ArrayAdapter<Integer> {
	
	/**
	 * values holds string resource ids; in getView each one is both the caption source and the
	 * icon key.
	 */
	public NavigationAdapter(Context ctx, Integer[] values) {
		super(ctx, R.id.caption, values);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new button from the layout, with no parent, rather than reusing
		// convertView.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View button = inflater.inflate(R.layout.navigation_button, null);
        TextView caption = ((TextView)button.findViewById(R.id.caption));
        // The id is first resolved to its string, and that text is passed through
        // SyncEngine.localizeString, so the caption shows the localized form.
        caption.setText(SyncEngine.localizeString(getContext(), getContext().getString(getItem(position))));
        ImageView img = ((ImageView)button.findViewById(R.id.image));
        
        // The id picks the icon; exhibitors and friends share one image, and an id with no case
        // keeps whatever image the layout defines.
        switch (getItem(position)) { 
        case R.string.alerts:
        	img.setImageResource(R.drawable.alerts);
        	break;
        case R.string.schedule:
        	img.setImageResource(R.drawable.schedule);
        	break;
        case R.string.maps:
        	img.setImageResource(R.drawable.maps);
        	break;
        case R.string.library:
        	img.setImageResource(R.drawable.books);
        	break;
        case R.string.exhibitors:
        	img.setImageResource(R.drawable.attendees);
        	break;
        case R.string.friends:
        	img.setImageResource(R.drawable.attendees);
       	break;   
        case R.string.localbusinesses:
        	img.setImageResource(R.drawable.highrise);
        	break;
        case R.string.events:
        	img.setImageResource(R.drawable.events);
        	break;
        case R.string.videos:
        	img.setImageResource(R.drawable.videos);
        	break;
        case R.string.twitter:
        	img.setImageResource(R.drawable.twitter);
        	break;
        case R.string.news:
        	img.setImageResource(R.drawable.rss);
        	break;
        case R.string.speakers:
        	img.setImageResource(R.drawable.speakers);
        	break;
        case R.string.entertainment:
        	img.setImageResource(R.drawable.entertainment);
        	break;
        case R.string.photos:
        	img.setImageResource(R.drawable.images);
        	break;
        case R.string.downloads:
        	img.setImageResource(R.drawable.downloads);
        	break;
        case R.string.show_documents:
        	img.setImageResource(R.drawable.show_docs);
        	break;
        case R.string.show_dailies:
        	img.setImageResource(R.drawable.show_dailies);
        	break;
		case R.string.press_center:
			img.setImageResource(R.drawable.broadcast);
			break;
        }

        // Asks for a new layout pass after the caption and image changed.
        button.requestLayout();
        return button;
	}
}
