/*
 * Shows the player's playlist in a RecyclerView, reading each row's track map from PlaylistManager
 * by position. The row count is not derived from that data; it is only what was last passed to
 * setItemCount, and rows whose track is not yet loaded show a loading placeholder. Public flags
 * choose which fields, icons and layouts appear. Rows are highlighted at currentPosition, and a
 * non-null selection list switches to checkbox mode. Dragging and swiping are allowed only while
 * reorderable is true. The class builds an intent filter and a receiver that rebinds every row on
 * any matching broadcast, but it does not register them itself.
 */
package com.garmerex.android.squeezectrl.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;

import com.garmerex.android.squeezectrl.R;
import com.garmerex.android.squeezectrl.SqueezeCtrl;
import com.garmerex.android.squeezectrl.PlaylistManager;
import com.garmerex.android.squeezectrl.SqueezeUtils;

import java.util.ArrayList;
import java.util.Map;

public final class RecyclerPlaylistAdapter extends BaseItemAdapter {
    /**
     * Static, so every adapter instance shares one placeholder drawable, and setBigIcons resizes
     * it for all of them.
     */
    private static BitmapDrawable defaultCover = null;
    private final View.OnClickListener deleteClickListener, menuClickListener, rowClickListener;
    private boolean menuHidden;
    private Resources resources;
    /**
     * These flags are read during binding, so a change appears only on rows bound afterwards.
     */
    public boolean showIcons = false, bigIcons = false, showTertiary = false, showDuration = false, reorderable = true, showTrackNumber = false, showYear = false, useCustomHighlight = false;
    public int nestIndent;
    /**
     * Kept apart from PlaylistManager, so there can be more rows than loaded tracks; the extra
     * rows bind as loading placeholders.
     */
    private int itemCount = 0;
    public final IntentFilter eventFilter;
    public final LocalBroadcastManager broadcastManager;

    /**
     * Null means normal mode. A list, even an empty one, means selection mode: checkboxes are
     * shown and the current-track highlight is turned off.
     */
    private ArrayList<Integer> selectedPositions = null;

    /**
     * -1 matches no adapter position, so no row is highlighted.
     */
    public int currentPosition = -1;
    /**
     * Rebinds every row whatever the action, so track, duration and playlist events all cause a
     * full refresh.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    /**
     * The row content in itemHolder is the foreground and is drawn over a delete bar, which is
     * hidden except during a drag.
     */
    public final class PlaylistViewHolder extends DragHolder {
        public final ImageView coverImage;

        final View itemHolder;
        final TextView titleText, subtitleText, tertiaryText, durationText;
        final ImageButton menuButton;
        final CheckedTextView selectionCheckbox;
        final View deleteBar;
        final Button deleteButton;

        public PlaylistViewHolder(View view) {
            super(view);

            deleteBar = view.findViewById(R.id.item_delete);
            deleteButton = (Button)view.findViewById(R.id.delete);

            itemHolder = view.findViewById(R.id.item_holder);
            coverImage = (ImageView)itemHolder.findViewById(R.id.image);
            titleText = (TextView)itemHolder.findViewById(R.id.text_title);
            subtitleText = (TextView)itemHolder.findViewById(R.id.text_subtitle);
            tertiaryText = (TextView)itemHolder.findViewById(R.id.text_tertiarytitle);
            durationText = (TextView)itemHolder.findViewById(R.id.text_duration);
            menuButton = (ImageButton)itemHolder.findViewById(R.id.image_button);
            menuButton.setImageResource(R.drawable.context_menu);
            menuButton.setFocusable(false);
            selectionCheckbox = (CheckedTextView)itemHolder.findViewById(R.id.selection_checkbox);
        }

        @Override
        public final View getForegroundView() {return itemHolder;}

        @Override
        public final void onDragStart() {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The M-and-later overload takes a theme, which is passed as null; older releases
                // only have the one-argument form.
                itemHolder.setBackgroundColor(resources.getColor(R.color.dragndrop_background, null));
            } else {
                itemHolder.setBackgroundColor(resources.getColor(R.color.dragndrop_background));
            }

            // Shows the delete bar behind the dragged row.
            deleteBar.setVisibility(View.VISIBLE);
            foreground.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
        }

        @Override
        public final void onDragEnd() {
            // Restores the same background that onBindViewHolder picks. The two must stay in step,
            // or a row changes colour once a drag ends.
            deleteBar.setVisibility(View.GONE);

			if(selectedPositions == null && getPosition() == currentPosition) {
                if(useCustomHighlight) {
                    itemHolder.setBackgroundColor(SqueezeCtrl.currentColor);
                }
                else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        itemHolder.setBackgroundColor(resources.getColor(R.color.playlist_current));
                    } else {
                        itemHolder.setBackgroundColor(resources.getColor(R.color.playlist_current, null));
                    }
                }
			} else {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    itemHolder.setBackgroundColor(resources.getColor(R.color.transparent));
                } else {
                    itemHolder.setBackgroundColor(resources.getColor(R.color.transparent, null));
                }
            }

            foreground.setBackgroundResource(0);
        }
    }

    /**
     * Each click listener walks up from the clicked view to its row view and passes that to the
     * base class listener. The menu button is routed to onItemLongClick, so it acts like a long
     * press.
     */
    public RecyclerPlaylistAdapter(Context context, boolean menuHidden) {
        resources = context.getResources();

        deleteClickListener = (View v) -> {
            Log.d("RecyclerPlaylistAdapter", "onClick");
            listener.onItemDelete(SqueezeUtils.findRecyclerItemView(v));
        };

        menuClickListener = (View v) -> listener.onItemLongClick(SqueezeUtils.findRecyclerItemView(v));

        rowClickListener = (View v) -> listener.onItemClick(SqueezeUtils.findRecyclerItemView(v));

        // A broadcast must carry one of these six actions to reach updateReceiver.
        this.eventFilter = new IntentFilter();
        this.eventFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_PLAYLIST_MANAGER");
        this.eventFilter.addAction("com.garmerex.android.squeezectrl.PLAYLIST_CHANGE");
        this.eventFilter.addAction("com.garmerex.android.squeezectrl.DURATION_CHANGE");
        this.eventFilter.addAction("com.garmerex.android.squeezectrl.TRACK_CHANGE");
        this.eventFilter.addAction("com.garmerex.android.squeezectrl.UPDATE_TRACK");
        this.eventFilter.addAction("com.garmerex.android.squeezectrl.PLAYLIST_RETURN");
        this.eventFilter.addAction("com.garmerex.android.squeezectrl.RELOAD_PLAYLIST");
        this.broadcastManager = LocalBroadcastManager.getInstance(context);

        this.menuHidden = menuHidden;

        // Created only once for all instances, at small icon size, until setBigIcons changes its
        // bounds.
        if(defaultCover == null) {
            defaultCover = new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.no_cover_small));
            defaultCover.setBounds(new Rect(0, 0, SqueezeCtrl.smallIconSize, SqueezeCtrl.smallIconSize));
        }

        // Stable ids come from getItemId, which lets RecyclerView match rows across full
        // refreshes.
        setHasStableIds(true);
    }

    @Override
    public final int getItemViewType(int position) {
        // Every position gets the same type. Type 1 is the big layout, used when bigIcons or
        // showTertiary is set, so toggling either flag changes every row's layout.
        return (bigIcons || showTertiary) ? 1 : 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(viewType == 1 ? R.layout.edit_item_holder_big : R.layout.edit_item_holder, parent, false);

        ViewGroup itemHolder = (ViewGroup)view.findViewById(R.id.item_holder);
        // The same two-line content is added into the item holder of either frame layout.
        inflater.inflate(R.layout.item_two_line, itemHolder, true);

        return new PlaylistViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        PlaylistViewHolder holder = (PlaylistViewHolder)viewHolder;
		Map<String, Object> data = null;

        int imageSize = bigIcons ? SqueezeCtrl.bigIconSize : SqueezeCtrl.smallIconSize;

        // Null means this position has no loaded track yet, which leads to the loading branch
        // below.
        data = PlaylistManager.getTrack(i);
		
		// Listeners are set again on each bind because holders are recycled between positions.
		holder.itemHolder.setOnClickListener(rowClickListener);

        holder.menuButton.setOnClickListener(menuClickListener);

        holder.deleteButton.setOnClickListener(deleteClickListener);

        ViewGroup.LayoutParams params = holder.coverImage.getLayoutParams();
        // With icons the text gets half the indent, since the icon already takes space. For
        // example, nestIndent 40 gives 20 px of left padding here and 40 px without icons. Title
        // bottom padding is zeroed, while the other two lines keep theirs.
        if(showIcons) {
            holder.titleText.setPadding(nestIndent / 2, 0, 0, 0);
            holder.subtitleText.setPadding(nestIndent / 2, 0, 0, holder.subtitleText.getPaddingBottom());
            holder.tertiaryText.setPadding(nestIndent / 2, 0, 0, holder.tertiaryText.getPaddingBottom());

            params.width = params.height = imageSize;
        }
        else {
            holder.titleText.setPadding(nestIndent, 0, 0, 0);
            holder.subtitleText.setPadding(nestIndent, 0, 0, holder.subtitleText.getPaddingBottom());
            holder.tertiaryText.setPadding(nestIndent, 0, 0, holder.tertiaryText.getPaddingBottom());

            params.width = params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        holder.coverImage.setLayoutParams(params);

        if(showTertiary) {
            holder.tertiaryText.setVisibility(View.VISIBLE);
        } else {
            holder.tertiaryText.setVisibility(View.GONE);
        }

		if(data != null) {
			String title = (String)data.get("song_title");
			String subtitle = (String)data.get("song_subtitle");
            if(showTrackNumber) {
                // The -1 default and the check above 0 leave the title unchanged when no track
                // number is present. A value of 3 gives "3. Title".
                int trackNumber = SqueezeUtils.asInt(data.get("tracknum"), -1);
                if(trackNumber > 0) {
                    title = trackNumber + ". " + title;
                }
            }
			if(showYear) {
			    // A year of 1999 turns the subtitle "Artist" into "Artist (1999)". A missing year
			    // falls back to -1, which is skipped.
			    int year = SqueezeUtils.asInt(data.get("year"), -1);
			    if(year > 0) {
			        subtitle = subtitle + " (" + year + ")";
                }
            }

			holder.titleText.setText(title);
			holder.subtitleText.setText(subtitle);

			// The duration is shown only when the flag is on and the key exists. Its value must
			// already be a String.
			if(showDuration && data.containsKey("duration")) {
				holder.durationText.setText((String)data.get("duration"));
				holder.durationText.setVisibility(View.VISIBLE);
			} else {
				holder.durationText.setVisibility(View.GONE);
			}

			if(showTertiary) {
				Object tertiarytitle = data.get("song_tertiarytitle");
				if(tertiarytitle != null) {
					holder.tertiaryText.setText(String.valueOf(tertiarytitle));
				} else {
					holder.tertiaryText.setText("");
				}
			}

			if(selectedPositions != null) {
				// INVISIBLE keeps the menu button's space, so the text does not shift when the
				// checkbox appears.
				holder.menuButton.setVisibility(View.INVISIBLE);
				holder.selectionCheckbox.setVisibility(View.VISIBLE);
				holder.selectionCheckbox.setChecked(selectedPositions.contains(i));
			}
			else {
				if(menuHidden) {
					holder.menuButton.setVisibility(View.GONE);
				}
				else {
					holder.menuButton.setVisibility(View.VISIBLE);
				}

				holder.selectionCheckbox.setVisibility(View.GONE);
				holder.selectionCheckbox.setChecked(false);
			}

			if(showIcons) {
				//Assign icon
				holder.coverImage.setVisibility(View.VISIBLE);

				Object icon = data.get(bigIcons ? "bigIcon" : "icon");

				// A Number is read as a drawable resource id. Any other value is cast to String
				// and handed to the image loader as an image address.
				if(icon instanceof Number) {
					int iconres = ((Number)icon).intValue();
					Drawable d;

					// Any of the three no-cover ids maps to the shared placeholder, so no new
					// drawable is loaded for it.
					if(iconres == R.drawable.no_cover_medium || iconres == R.drawable.no_cover_small || iconres == R.drawable.no_cover) {
						d = defaultCover;
					} else {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
							d = resources.getDrawable(iconres);
						} else {
							d = resources.getDrawable(iconres, null);
						}

                        if(d != null) {
                            // Bounds are set to the current icon size because resource drawables
                            // keep their own size otherwise.
                            d.setBounds(new Rect(0,0, imageSize, imageSize));
                        }
					}

					holder.coverImage.setImageDrawable(d);
				} else {
                    SqueezeCtrl.imageLoader.displayImage((String) icon, holder.coverImage, SqueezeCtrl.displayOptions);
				}
			} else {
                holder.coverImage.setVisibility(View.GONE);
				holder.coverImage.setImageDrawable(null);
            }

            //Highlight the current track, unless items are being selected.
            if(selectedPositions == null && i == currentPosition) {
                if(useCustomHighlight) {
                    holder.itemHolder.setBackgroundColor(SqueezeCtrl.currentColor);
                }
                else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        holder.itemHolder.setBackgroundColor(resources.getColor(R.color.playlist_current));
                    } else {
                        holder.itemHolder.setBackgroundColor(resources.getColor(R.color.playlist_current, null));
                    }
                }
			} else {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    holder.itemHolder.setBackgroundColor(resources.getColor(R.color.transparent));
                } else {
                    holder.itemHolder.setBackgroundColor(resources.getColor(R.color.transparent, null));
                }
            }
		} else {
			// Placeholder row for a position whose track has not arrived yet. It shows the loading
			// text and, when icons are on, the default cover.
			holder.titleText.setText(R.string.loading);
			holder.subtitleText.setText("");

			if(showTertiary) {
				holder.tertiaryText.setText("");
			}

			if(showIcons) {
				holder.coverImage.setVisibility(View.VISIBLE);
				holder.coverImage.setImageDrawable(defaultCover);
			} else {
                holder.coverImage.setVisibility(View.GONE);
				holder.coverImage.setImageDrawable(null);
			}
		}
    }

    /**
     * Passing null leaves selection mode. The list is kept by reference and checked with contains
     * on each bind, and all rows are rebound at once.
     */
    public final void setSelectedPositions(ArrayList<Integer> positions) {
        selectedPositions = positions;
        notifyDataSetChanged();
    }

    private boolean canDragItem(PlaylistViewHolder holder, int position, int x, int y) {
        // When reordering is off, drags are refused before the base class is asked.
        return reorderable && super.canStartDrag(holder, position, x, y);
    }

    /**
     * Both overloads pass through canDragItem. The cast assumes the holder was created by this
     * adapter.
     */
    @Override
    public final boolean canStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        return canDragItem((PlaylistViewHolder)holder, position, x, y);
    }

    @Override
    public final boolean canStartDrag(DragHolder holder, int position, int x, int y) {
        return canDragItem((PlaylistViewHolder)holder, position, x, y);
    }

    @Override
    public final int getItemCount() {
        // Returns only what setItemCount last stored, starting at 0.
        return this.itemCount;
    }

    @Override
    public final int getSwipeReactionType(RecyclerView.ViewHolder holder, int position, int x, int y) {
        // Swiping is off while reordering is off.
        return reorderable ? SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H : SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
    }

    @Override
    public final long getItemId(int position) {
        // RecyclerView.NO_POSITION gets the fixed id -100.
        if (position == RecyclerView.NO_POSITION) {
            return -100;
        }

        // The id joins the track's "id" and "playlist index" with a dot and hashes the result. For
        // example, id "42" at index 7 hashes "42.7", so the same track in two slots gets different
        // ids. A missing track or field, or any exception, falls back to the position.
        Map<String, Object> track = PlaylistManager.getTrack(position);
        if (track != null) {
            try {
                Object trackId = track.get("id");
                Object playlistIndex = track.get("playlist index");
                if (trackId != null && playlistIndex != null) {
                    return (trackId.toString() + "." + playlistIndex.toString()).hashCode();
                }
            } catch (Exception e) {
            }
        }

        return position;
    }

    /**
     * Drag start and end and swipe start each rebind every row, so highlight and selection state
     * is redrawn.
     */
    @Override
    public final void onDragStarted() {
        notifyDataSetChanged();
    }

    @Override
    public final void onDragFinished() {
        notifyDataSetChanged();
    }

    @Override
    public final void onSwipeStarted(RecyclerView.ViewHolder holder, int position) {
        notifyDataSetChanged();
    }

    /**
     * Only stores the count. RecyclerView is not notified here.
     */
    public final synchronized void setItemCount(int count) {
        this.itemCount = count;
    }
	
	public final void setBigIcons(boolean v) {
		// showTertiary forces big icons, so setBigIcons(false) has no effect while tertiary text
		// is shown. No refresh is triggered, so the new layout type applies to rows bound
		// afterwards.
		bigIcons = showTertiary ? true : v;

		if(bigIcons) {
            // Resizing the shared placeholder changes it for every instance and every row already
            // showing it.
            defaultCover.setBounds(new Rect(0, 0, SqueezeCtrl.bigIconSize, SqueezeCtrl.bigIconSize));
        } else {
            defaultCover.setBounds(new Rect(0, 0, SqueezeCtrl.smallIconSize, SqueezeCtrl.smallIconSize));
        }
	}
}
