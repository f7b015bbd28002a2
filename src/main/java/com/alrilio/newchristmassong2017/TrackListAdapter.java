/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder both read the playlist
 * field, which setPlaylist swaps before redrawing every row. Each row's TrackViewHolder sends taps
 * and context-menu creation to the two listeners, passing the row's adapter position as the track
 * index. A null playlist gives zero rows, and every row layout must hold a TextView with the id
 * android.R.id.text1.
 */
package com.alrilio.newchristmassong2017;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per track of a playlist, with the current track in bold and selected. A tap plays
 * the track; a long press opens the track's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder>
{
    /**
     * Receives the tapped row's adapter position, which is the track's index in the playlist
     * because rows map one to one onto tracks.
     */
    public interface OnTrackClickListener
    {
        void onTrackClick( int trackIndex );
    }

    /**
     * The adapter adds no menu items of its own; whatever the menu shows comes from this callback.
     */
    public interface OnTrackMenuListener
    {
        void onCreateTrackContextMenu( ContextMenu menu, int trackIndex );
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    /**
     * Inflated once for each row; the holder looks up android.R.id.text1 in it, so the layout must
     * contain that TextView.
     */
    private final int layoutRes;
    /**
     * May be null, in which case getItemCount returns 0 and getItem returns null.
     */
    private Playlist playlist;

    public TrackListAdapter( Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
                             Playlist playlist, int layoutRes )
    {
        this.inflater = LayoutInflater.from( context );
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    /**
     * Swaps the playlist and redraws the rows.
     */
    public void setPlaylist( Playlist playlist )
    {
        this.playlist = playlist;
        // The whole list is redrawn because nothing here compares the old playlist with the new
        // one.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null when there is none.
     */
    public Object getItem( int position )
    {
        return playlist != null ? playlist.get( position ) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        // Passing parent gives the row the right layout params, while false leaves attaching the
        // row to RecyclerView.
        return new TrackViewHolder( inflater.inflate( layoutRes, parent, false ) );
    }

    @Override
    public void onBindViewHolder( TrackViewHolder holder, int position )
    {
        AudioItem item = playlist != null ? playlist.get( position ) : null;
        boolean current = playlist != null && playlist.isCurrentIndex( position );
        String title = item != null ? item.title : null;
        // A track with a null or empty title shows its uri instead, so no row is ever blank while
        // it has an item.
        if ( item != null && ( title == null || title.length() == 0 ) )
        {
            title = item.uri;
        }
        holder.titleView.setText( title );
        // Both the bold and the normal style are set on each bind, because a recycled row may
        // still carry the previous track's style.
        holder.titleView.setTypeface( null, current ? Typeface.BOLD : Typeface.NORMAL );
        // Selection is reset on every bind for the same reason, so only the current index stays
        // highlighted.
        holder.itemView.setSelected( current );
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView titleView;

        TrackViewHolder( View row )
        {
            super( row );
            titleView = (TextView) row.findViewById( android.R.id.text1 );
            row.setOnClickListener( this );
            row.setOnCreateContextMenuListener( this );
        }

        @Override
        public void onClick( View view )
        {
            // getAdapterPosition is NO_POSITION while the row is being removed or a data change is
            // pending, and then the tap is dropped.
            int position = getAdapterPosition();
            if ( clickListener != null && position != RecyclerView.NO_POSITION )
            {
                clickListener.onTrackClick( position );
            }
        }

        @Override
        public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
        {
            // Checked in the same way as in onClick, so a menu never opens for a row that has no
            // valid position.
            int position = getAdapterPosition();
            if ( menuListener != null && position != RecyclerView.NO_POSITION )
            {
                menuListener.onCreateTrackContextMenu( menu, position );
            }
        }
    }
}
