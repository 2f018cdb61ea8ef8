/*
 * Drives an editable RecyclerView list whose rows are item maps keyed by strings such as viewType,
 * text_title and icon. getItemViewType derives each row's layout type from the map and the display
 * flags. onCreateViewHolder inflates a normal or big row shell and puts an inner layout inside it,
 * and each holder's bind fills its views from the map. Icons come either as local resource ids or
 * as URLs loaded by the universal image loader. Clicks, long clicks, spinner choices and deletes
 * go to the listener field along with the enclosing row view.
 */
package com.garmerex.android.squeezectrl.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;

import com.garmerex.android.squeezectrl.R;
import com.garmerex.android.squeezectrl.ScrollSpanMovementMethod;
import com.garmerex.android.squeezectrl.SqueezeCtrl;
import com.garmerex.android.squeezectrl.SqueezeUtils;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class EditItemAdapter extends BaseItemAdapter {
	/**
	 * Shared by every adapter instance. It is created once from no_cover_small, and setBigIcons
	 * later changes its bounds.
	 */
	private static BitmapDrawable defaultCover;
	
    /**
     * Display flags that are read while holders are created and bound, so a change only affects
     * views created or bound afterwards.
     */
    public boolean showDuration = false;
	public boolean showIcons = false;
	public boolean useBigIcons = false;
	public boolean showTertiary = false;
	public boolean dragEnabled = false;
	public boolean deleteEnabled = false;

	// last computed item view type, reused when the item is not loaded yet
	private int viewType = 0;
	/**
	 * Position of the last bound row whose radio flag is true. It stays -1 until such a row is
	 * bound and is never reset here.
	 */
	public int selectedRadio = -1;
	private List<Object> items;
	/**
	 * When non-null, two-line rows show a checkbox in place of the add button, ticked if the row's
	 * position is in this list.
	 */
	private ArrayList<Integer> checkedPositions;
	protected final Resources resources;
	private final Context context;
	/**
	 * Set by setPaddings, in pixels.
	 */
	private int paddingHorizontal, paddingVertical;

	/**
	 * Type codes returned by getItemViewType. The three big types are the only values above
	 * MULTILINE_ITEM, which EditItemHolder relies on to pick the big icon size.
	 */
	public final static class ViewType {
		public final static byte ITEM = 0;
		public final static byte TWO_LINE = 1;
		public final static byte BUTTON = 2;
		public final static byte SPINNER = 3;
		public final static byte TEXTAREA = 4;
		public final static byte CHECKBOX = 5;
		public final static byte RADIO = 6;
        public final static byte MULTILINE_ITEM = 7;
        public final static byte BIG_ITEM = 8;
        public final static byte BIG_BUTTON = 9;
        public final static byte BIG_TWO_LINE = 10;
    }
	

	public EditItemAdapter(Context context) {
		super();
		this.context = context;
		this.resources = context.getResources();
		
		// Builds the shared default cover on first use, sized to the small icon size.
		if (defaultCover == null) {
			defaultCover = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.no_cover_small));
			defaultCover.setBounds(new Rect(0,0, SqueezeCtrl.smallIconSize, SqueezeCtrl.smallIconSize));
		}
		
		this.setHasStableIds(true);
	}

    @Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View rowView;
		EditItemHolder holder = null;
		boolean big = false;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		// Each big type gets the taller shell layout. Every type then inflates its own content
		// into the shell's item_holder group.
		if (viewType == ViewType.BIG_TWO_LINE || viewType == ViewType.BIG_ITEM || viewType == ViewType.BIG_BUTTON) {
			big = true;
            rowView = inflater.inflate(R.layout.edit_item_holder_big, parent, false);
		} else {
            rowView = inflater.inflate(R.layout.edit_item_holder, parent, false);
        }

		switch (viewType) {
		    case ViewType.TWO_LINE:
		    case ViewType.BIG_TWO_LINE:
			    inflater.inflate(R.layout.item_two_line, (ViewGroup) rowView.findViewById(R.id.item_holder), true);
			    holder = new TwoLineHolder(rowView, big);
			    break;
		    case ViewType.BUTTON:
		    case ViewType.BIG_BUTTON:
                inflater.inflate(R.layout.item_button, (ViewGroup) rowView.findViewById(R.id.item_holder), true);
                holder = new ButtonHolder(rowView, big);
                break;
		    case ViewType.SPINNER:
                inflater.inflate(R.layout.item_spinner, (ViewGroup) rowView.findViewById(R.id.item_holder), true);
                holder = new SpinnerHolder(rowView);
                break;
		    case ViewType.TEXTAREA:
                inflater.inflate(R.layout.item_textarea, (ViewGroup) rowView.findViewById(R.id.item_holder), true);
                holder = new TextHolder(rowView, true, true, false);
                break;
		    case ViewType.CHECKBOX:
                inflater.inflate(R.layout.item_checkbox, (ViewGroup) rowView.findViewById(R.id.item_holder), true);
                holder = new CheckBoxHolder(rowView);
                break;
		    case ViewType.RADIO:
                inflater.inflate(R.layout.item_radio, (ViewGroup) rowView.findViewById(R.id.item_holder), true);
                holder = new RadioHolder(rowView);
                break;
		    // ITEM, BIG_ITEM and MULTILINE_ITEM land here, and only MULTILINE_ITEM makes the row
		    // wrap its text over several lines.
		    default:
                inflater.inflate(R.layout.item, (ViewGroup) rowView.findViewById(R.id.item_holder), true);
                holder = new TextHolder(rowView, viewType == ViewType.MULTILINE_ITEM, false, big);
                break;
		}

		return holder;
	}

    @Override
    public final void onSwipeStarted(RecyclerView.ViewHolder holder, int position) {
        // Rebinds every row when a row's swipe starts, as the library needs.
        this.notifyDataSetChanged();
    }

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		((EditItemHolder) holder).bind((Map<String, Object>) this.itemAt(position), position);
	}
	
	@Override
	public final int getItemViewType(int position) {
		Map map = (Map) this.itemAt(position);

		if (map != null) {
			// A loaded map must hold viewType as a Number; a missing key fails the unboxing with a
			// NullPointerException.
			this.viewType = ((Number) map.get("viewType")).intValue();

			// A multiLine key turns even a BIG_ITEM into MULTILINE_ITEM, which the big upgrade
			// below then leaves alone.
			if (this.viewType == ViewType.ITEM || this.viewType == ViewType.BIG_ITEM) {
				if (map.containsKey("multiLine"))
				{
					this.viewType = ViewType.MULTILINE_ITEM;
				}
			}
		}

		// With tertiary text, or with icons shown big, plain, two-line and button rows switch to
		// their big variants. For example, TWO_LINE (1) becomes BIG_TWO_LINE (10), while spinner,
		// text area, checkbox, radio and multi-line types stay as they are.
		if (showTertiary || (showIcons && useBigIcons)) {
			switch (this.viewType) {
				case ViewType.ITEM:
					this.viewType = ViewType.BIG_ITEM;
					break;
				case ViewType.TWO_LINE:
					this.viewType = ViewType.BIG_TWO_LINE;
					break;
				case ViewType.BUTTON:
					this.viewType = ViewType.BIG_BUTTON;
					break;
				default:
					break;
			}
		}
		
		return this.viewType;
	}

	@Override
	public final synchronized int getItemCount() {
		return this.items != null ? this.items.size() : 0;
	}

	/**
	 * Shares the adapter lock with setItems and getItemCount. A negative position or no list gives
	 * null, and a position past the end throws from List.get.
	 */
	synchronized private Object itemAt(int listPosition) {
		if (listPosition < 0) {
			return null;
		} else if (this.items != null) {
			return items.get(listPosition);
		} else {
			return null;
		}
	}

	/**
	 * Only swaps the list reference; nothing here notifies the RecyclerView, so a refresh is left
	 * to the caller.
	 */
	public final synchronized void setItems(List<Object> items) {
		this.items = items;
	}


    @Override
	public final int getSwipeReactionType(RecyclerView.ViewHolder holder,
                                final int position, final int x, final int y) {
        if (!deleteEnabled) {
            return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
        }

		// swipe reactions reported while deleting is enabled
		return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
	}

	@Override
	public final boolean canStartDrag(DragHolder holder, int position, int x, int y) {
		return this.canDragItem((EditItemHolder) holder, position, x, y);
	}

	@Override
	public final boolean canStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
		return this.canDragItem((EditItemHolder) holder, position, x, y);
	}

	/**
	 * Both canStartDrag overloads end here. Dragging needs the inherited canStartDrag to agree and
	 * dragEnabled to be true.
	 */
	private boolean canDragItem(EditItemHolder holder, final int position, final int x, final int y) {
		return super.canStartDrag(holder, position, x, y) && dragEnabled;
	}
	
	@Override
	public final long getItemId(int position) {
        // NO_POSITION gets the fixed id -100.
        if (position == RecyclerView.NO_POSITION) {
            return -100;
        }
		// the id is built from the item's title and its item_id
		final Map map = (Map) this.itemAt(position);
		if (map != null) {
		    try {
				// Items with a type key keep params at the top level; others keep it under
				// actions.go.params. A missing level or a missing item_id throws, and the position
				// is then used as the id.
				final Map params = map.containsKey("type") ? (Map) map.get("params") : (Map) ((Map) ((Map) map.get("actions")).get("go")).get("params");
				final String id = params.get("item_id").toString();
				Object text = map.get("text_title");
				// For example, title "Song" with item_id "42" hashes the string "Song42"; without
				// a title only "42" is hashed.
				int hash = ( text == null ? id : text.toString() + id ).hashCode();
				return hash;
            } catch (Exception e) {
               // NOP
            }
        }
		return position;
	}

    /**
     * Passing null leaves selection mode. The list is held by reference, and every row is rebound.
     */
    public final void setCheckedPositions(ArrayList<Integer> checkedPositions) {
        this.checkedPositions = checkedPositions;
        this.notifyDataSetChanged();
    }

    /**
     * Base row holder: finds the shell's delete and content views, wires clicks, and serves as the
     * image loader callback for icons drawn beside the title.
     */
    public abstract class EditItemHolder extends DragHolder implements ImageLoadingListener {
        final ViewGroup itemContainer;
        final TextView titleView;
        final Button deleteButton;
        final View deleteContainer;
        public final int iconSize;
        /**
         * URL of the latest icon requested through bindIcon; onLoadingComplete ignores finished
         * loads for any other URL.
         */
        String iconUrl = "";
        /** The title's size in pixels as the layout sets it, for rows without isSmallText. */
        final float textSize;

        EditItemHolder(View rowView, int viewType) {
            super(rowView);
            this.deleteContainer = rowView.findViewById(R.id.item_delete);
            this.deleteButton = (Button) rowView.findViewById(R.id.delete);
            this.itemContainer = (ViewGroup) rowView.findViewById(R.id.item_holder);

            // deleteEnabled is read once here, so holders created before it was turned on get no
            // delete listener.
            if (deleteEnabled) {
                this.deleteButton.setOnClickListener(deleteListener);
            }

            if (viewType != ViewType.TEXTAREA) {
                this.itemContainer.setOnClickListener(itemClickListener);
            }

            //title
            if (viewType == ViewType.BIG_TWO_LINE || viewType == ViewType.TWO_LINE) {
                this.titleView = (TextView) this.itemContainer.findViewById(R.id.text_title);
            } else {
                this.titleView = (TextView) this.itemContainer.findViewById(R.id.text);
            }
            this.textSize = this.titleView.getTextSize();

            // Only the big types (8 to 10) exceed MULTILINE_ITEM (7), so only they get the big
            // icon size.
            this.iconSize = viewType > ViewType.MULTILINE_ITEM ? SqueezeCtrl.bigIconSize : SqueezeCtrl.smallIconSize;
        }

        protected final Object getIcon(final Map<String, Object> map) {
            if (showIcons && map != null && map.containsKey("icon")) {
                return map.get(useBigIcons ? "bigIcon" : "icon");
            }

            return null;
        }

        /**
         * While an icon loads, and when its load fails, the title shows the shared default cover
         * instead.
         */
        @Override
        public final void onLoadingStarted(String imageUri, View view) {
            if (showIcons) {
                titleView.setCompoundDrawables(defaultCover, null, null, null);
            }
        }

        @Override
        public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            if (showIcons) {
                titleView.setCompoundDrawables(defaultCover, null, null, null);
            }
        }

        @Override
        public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A recycled holder may have been rebound to another URL since this load started. The
            // equality check keeps the stale bitmap off it.
            if (showIcons && iconUrl != null && iconUrl.equals(imageUri)) {
                Drawable dr = new BitmapDrawable(resources, loadedImage);
                dr.setBounds(0, 0, iconSize, iconSize);
                titleView.setCompoundDrawables(dr, null, null, null);
            }
        }

        @Override
        public final void onLoadingCancelled(String imageUri, View view) {
            Log.d("content adapter", "image load cancelled");
        }

        public void bind(Map<String, Object> map, int position) {
            if (map != null) {
                titleView.setText(String.valueOf(map.get("text_title")));

                // An isSmallText key sets 16 in scaled pixels, the default unit of
                // setTextSize(float).
                if (map.containsKey("isSmallText")) {
                    titleView.setTextSize(16);
                } else {
                    // A recycled holder may still have the 16sp size of an earlier item.
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            } else {
                // A null map means the item is not loaded yet.
                titleView.setText(R.string.loading);
            }
        }

        /**
         * Highlights the dragged row and reveals its delete area; onDragEnd undoes each of these
         * three changes.
         */
        @Override
        public final void onDragStart() {
            itemContainer.setBackgroundColor(SqueezeUtils.getColorCompat(resources, R.color.dragndrop_background));
            deleteContainer.setVisibility(View.VISIBLE);
            itemView.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
        }

        @Override
        public final void onDragEnd() {
            deleteContainer.setVisibility(View.GONE);
            itemContainer.setBackgroundColor(SqueezeUtils.getColorCompat(resources, R.color.transparent));
            itemView.setBackgroundResource(0);
        }

        @Override
        public final View getForegroundView() {
            return this.itemContainer;
        }
    }

	public final class TextHolder extends EditItemHolder {
        /**
         * Always passes ITEM or BIG_ITEM to the base constructor, so the item click is wired even
         * for text areas.
         */
        TextHolder(View rowView, boolean multiLine, boolean isTextArea, boolean isBig) {
            super(rowView, isBig ? ViewType.BIG_ITEM : ViewType.ITEM);

			// A text area is always multi-line and gets the ScrollSpanMovementMethod instance on
			// its title.
			if (isTextArea) {
				multiLine = true;
                titleView.setMovementMethod(ScrollSpanMovementMethod.getInstance(context));
            }

			// Multi-line rows drop their fixed heights so that both the row and its content wrap
			// the text. Other rows are forced to a single line.
			if (multiLine) {
				//multi line
				ViewGroup.LayoutParams vlp = rowView.getLayoutParams();
				vlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				rowView.setLayoutParams(vlp);

				vlp = this.itemContainer.getLayoutParams();
				vlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				this.itemContainer.setLayoutParams(vlp);
            } else {
				this.titleView.setSingleLine(true);
            }
        }

		@Override
		public final void bind(Map<String, Object> map, int position) {
			super.bind(map, position);

			// Icons are bound only while the vertical padding set by setPaddings is not 4.
			if (EditItemAdapter.this.paddingVertical != 4) {
				bindIcon(this, getIcon(map));
			}
		}
	}
	
	public final class TwoLineHolder extends EditItemHolder {
		final TextView subtitleView;
		final TextView tertiaryView;
		final TextView durationView;
		public final CheckedTextView checkBox;
		public final ImageView iconView;
		final ImageButton addButton;

		/**
		 * Reads showIcons only once, here. With icons on, the texts are indented by half the
		 * horizontal padding and the icon view is fixed at iconSize square. With icons off, the
		 * texts get the full padding and the icon view wraps its content. For example,
		 * paddingHorizontal 24 gives 12 px of padding beside an icon.
		 */
		TwoLineHolder(View rowView, boolean isBig) {
			super(rowView, isBig ? ViewType.BIG_TWO_LINE : ViewType.TWO_LINE);
			this.iconView = (ImageView) this.itemContainer.findViewById(R.id.image);
			this.subtitleView = (TextView) this.itemContainer.findViewById(R.id.text_subtitle);
			this.tertiaryView = (TextView) this.itemContainer.findViewById(R.id.text_tertiarytitle);
            this.durationView = (TextView) this.itemContainer.findViewById(R.id.text_duration);
			this.addButton = (ImageButton) this.itemContainer.findViewById(R.id.image_button);
			this.addButton.setFocusable(false);
			this.addButton.setOnClickListener(addClickListener);
			this.addButton.setOnLongClickListener(longClickListener);
            this.checkBox = (CheckedTextView) this.itemContainer.findViewById(R.id.selection_checkbox);

			ViewGroup.LayoutParams vlp = this.iconView.getLayoutParams();
			int size;
			if (showIcons) {
				this.titleView.setPadding(paddingHorizontal / 2, 0, 0, 0);
				this.subtitleView.setPadding(paddingHorizontal / 2, 0, 0, this.subtitleView.getPaddingBottom());
				this.tertiaryView.setPadding(paddingHorizontal / 2, 0, 0, this.tertiaryView.getPaddingBottom());
				size = this.iconSize;
			} else {
				this.titleView.setPadding(paddingHorizontal, 0, 0, 0);
				this.subtitleView.setPadding(paddingHorizontal, 0, 0, this.subtitleView.getPaddingBottom());
				this.tertiaryView.setPadding(paddingHorizontal, 0, 0, this.tertiaryView.getPaddingBottom());
				size = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			vlp.width = size;
			vlp.height = size;
			this.iconView.setLayoutParams(vlp);
        }

		@Override
		public final void bind(Map<String, Object> map, int position) {
			super.bind(map, position);
			Object icon = getIcon(map);

			// The tertiary line's visibility follows showTertiary on every bind, including rows
			// not loaded yet.
			if (showTertiary) {
				this.tertiaryView.setVisibility(View.VISIBLE);
			} else {
				this.tertiaryView.setVisibility(View.GONE);
			}

			if (map != null) {
				this.subtitleView.setText(String.valueOf(map.get("text_subtitle")));

				if (showDuration && map.containsKey("duration")) {
					this.durationView.setText((String) map.get("duration"));
					this.durationView.setVisibility(View.VISIBLE);
				} else {
					this.durationView.setVisibility(View.GONE);
				}

				if (showTertiary) {
					Object tertiary = map.get("text_tertiarytitle");
					if (tertiary != null) {
						this.tertiaryView.setText(String.valueOf(tertiary));
					} else {
						this.tertiaryView.setText("");
					}
				}

				// Selection mode: the checkbox replaces the add button and is ticked when this
				// position is in checkedPositions.
				if (checkedPositions != null) {
					this.addButton.setVisibility(View.INVISIBLE);
					this.checkBox.setVisibility(View.VISIBLE);
					this.checkBox.setChecked(checkedPositions.contains(position));
				} else {
					this.addButton.setVisibility(View.VISIBLE);
					this.checkBox.setVisibility(View.GONE);
					this.checkBox.setChecked(false);
				}

				// An addButton value must be a drawable resource id. Without one, the button is
				// blanked and hidden, which overrides the visibility chosen above.
				Object buttonId = map.get("addButton");
				if (buttonId != null) {
					this.addButton.setImageResource((Integer) buttonId);
				} else {
					this.addButton.setImageResource(android.R.color.transparent);
					this.addButton.setVisibility(View.INVISIBLE);
				}

				if (showIcons) {
					if (icon != null) {
						this.iconView.setVisibility(View.VISIBLE);
						// A Number icon is a local drawable resource id. Any other value is taken
						// as a URL and loaded into iconView by the image loader.
						if (icon instanceof Number) { // local icon
							this.iconView.setImageDrawable(loadDrawable(((Number) icon).intValue(), this.iconSize));
							return;
						}
						SqueezeCtrl.imageLoader.displayImage(String.valueOf(icon), this.iconView, SqueezeCtrl.displayOptions);
						return;
					}
					this.iconView.setVisibility(View.GONE);
					return;
				}
				this.iconView.setVisibility(View.GONE);
				return;
			}

			// Not loaded yet: shows the default cover as a placeholder when icons are on, and
			// clears the texts.
			if (showIcons) {
				this.iconView.setVisibility(View.VISIBLE);
				this.iconView.setImageDrawable(defaultCover);
			} else {
				this.iconView.setVisibility(View.GONE);
			}
			this.subtitleView.setText("");
			if (showTertiary) {
				this.tertiaryView.setText("");
			}
		}
	}

	public final class SpinnerHolder extends EditItemHolder {
        public final Spinner spinner;

        SpinnerHolder(View rowView) {
			super(rowView, ViewType.SPINNER);

			// Each spinner gets its own empty ArrayAdapter here, and bind refills it from the
			// item's choiceStrings.
			this.spinner = (Spinner) this.itemContainer.findViewById(R.id.spinner);
			this.spinner.setOnItemSelectedListener(spinnerListener);

			ArrayAdapter dataAdapter = new ArrayAdapter(EditItemAdapter.this.context, R.layout.spinner_item);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			this.spinner.setAdapter(dataAdapter);

			//make the whole container clickable and show the dropdown list, when performClick
			// gets called
			this.itemContainer.setClickable(true);
			// Replaces the item click listener set by the base constructor, so tapping the row
			// opens the spinner instead of reporting an item click.
			this.itemContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					spinner.performClick();
				}
			});
        }
		
		@Override
		public final void bind(Map<String, Object> map, int position) {
			super.bind(map, position);

			if (map != null) {
				this.spinner.setTag(map);
				ArrayAdapter dataAdapter = (ArrayAdapter) this.spinner.getAdapter();
				dataAdapter.clear();
				// choiceStrings must be stored as an Object array for this cast.
				dataAdapter.addAll((Object[]) map.get("choiceStrings"));

				if (map.containsKey("selectedIndex")) {
					// selectedIndex counts from 1, so a value of 1 selects the first choice at
					// index 0.
					int index = SqueezeUtils.asInt(map.get("selectedIndex"), -1);
					spinner.setSelection(index - 1);
                }
            }
        }
    }

	public final class ButtonHolder extends EditItemHolder {
		final ImageButton button;

		ButtonHolder(View rowView, boolean isBig) {
			super(rowView, isBig ? ViewType.BIG_BUTTON : ViewType.BUTTON);

			this.button = (ImageButton) itemContainer.findViewById(R.id.image_button);
			this.button.setFocusable(false);
			this.button.setOnClickListener(addClickListener);
			
			// Buttons get a fixed row height from the normal or big item dimension.
			ViewGroup.LayoutParams vlp = itemContainer.getLayoutParams();
			vlp.height = resources.getDimensionPixelSize(
                    isBig ?
                            R.dimen.big_item_normal_height
                            : R.dimen.item_normal_height);
			itemContainer.setLayoutParams(vlp);
        }
		
		@Override
		public final void bind(Map<String, Object> map, int position) {
			super.bind(map, position);
			Object icon = null;

			if (map != null) {
                Object buttonId = map.get("addButton");
                // Without an addButton id, the button shows a transparent color.
                int buttonRes = android.R.color.transparent;
                if (buttonId != null) {
                    buttonRes = (Integer) buttonId;
                }

				this.button.setImageResource(buttonRes);
				// Only the add_n_menu image offers a long click. Other images clear any long-click
				// listener left from a previous binding.
				if (buttonRes == R.drawable.add_n_menu) {
					this.button.setOnLongClickListener(longClickListener);
				} else {
					this.button.setOnLongClickListener(null);
                }

				icon = getIcon(map);
            }

			// Also runs for null maps, where the null icon removes any icon left from a recycled
			// binding.
			bindIcon(this, icon);
        }
    }

	public final class CheckBoxHolder extends EditItemHolder {
		public final CheckedTextView checkBox;

		CheckBoxHolder(View rowView) {
			super(rowView, ViewType.CHECKBOX);

			// The checkbox is the title view itself, so the layout has to supply it as a
			// CheckedTextView.
			this.checkBox = (CheckedTextView)this.titleView;
        }

		@Override
		public final void bind(Map<String, Object> map, int position) {
			super.bind(map, position);

            if (map != null) {
                Object checked = map.get("checkbox");
                if (SqueezeUtils.asBoolean(checked, false)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
            }
        }
    }

	public final class RadioHolder extends EditItemHolder {
		public final CheckedTextView radioButton;

		RadioHolder(View rowView) {
			super(rowView, ViewType.RADIO);
			this.radioButton = (CheckedTextView) this.titleView;
        }

		@Override
		public final void bind(Map<String, Object> map, int position) {
			super.bind(map, position);

            if (map != null) {
                Object radioSelected = map.get("radio");

                // Records this row as selectedRadio; rows bound as unselected do not reset it.
                if (SqueezeUtils.asBoolean(radioSelected, false)) {
                    this.radioButton.setChecked(true);
                    selectedRadio = position;
                } else {
                    this.radioButton.setChecked(false);
                }
            }
        }
    }

	/**
	 * With icons on and an icon given, the title gets icon padding plus either a local drawable at
	 * once or an asynchronous load whose callbacks on the holder set the drawable. Otherwise the
	 * padding becomes symmetric and every compound drawable is removed.
	 */
	final void bindIcon(EditItemHolder holder, Object icon) {
		if (showIcons && icon != null) {
			holder.titleView.setPadding(resources.getDimensionPixelSize(R.dimen.item_icon_left_padding), paddingVertical, paddingHorizontal, paddingVertical);
			holder.titleView.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.item_icon_text_spacing));

			if (icon instanceof Number) { // local icon
				Drawable dr = loadDrawable(((Number) icon).intValue(), holder.iconSize);
			    holder.titleView.setCompoundDrawables(dr, null, null, null);
			} else {
                ImageSize options;
                // Tertiary text selects the big target size even when useBigIcons is false.
                if (useBigIcons || showTertiary) {
                    options = SqueezeCtrl.bigIconTargetSize;
                } else {
                    options = SqueezeCtrl.smallIconTargetSize;
                }
				
				// Recorded before the load starts, so onLoadingComplete can match the finished URL
				// against it.
				holder.iconUrl = String.valueOf(icon);
		    	SqueezeCtrl.imageLoader.loadImage(holder.iconUrl, options, SqueezeCtrl.displayOptions, holder);
			}
		} else {
			holder.titleView.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
			holder.titleView.setCompoundDrawablePadding(0);
			holder.titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
	}

	private Drawable loadDrawable(int iconId, int size) {
		Drawable dr;
		// The three no_cover ids share defaultCover, whose bounds come from setBigIcons rather
		// than from the size argument.
		if (iconId == R.drawable.no_cover_medium || iconId == R.drawable.no_cover_small || iconId == R.drawable.no_cover) {
			// the default cover uses the shared bitmap drawable
			dr = defaultCover;
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				dr = resources.getDrawable(iconId, null);
            } else {
				dr = resources.getDrawable(iconId);
            }

            if (dr != null) {
            	// setCompoundDrawables uses a drawable's bounds as they are, so every other
            	// drawable is sized here.
            	dr.setBounds(new Rect(0,0, size, size));
            }
        }

		return dr;
    }

	/**
	 * Values are in pixels. TwoLineHolder reads them only when it is constructed, while bindIcon
	 * and TextHolder read them on each bind.
	 */
	public final void setPaddings(int left, int top) {
		paddingHorizontal = left;
		paddingVertical = top;
	}

	public final void setBigIcons(boolean big) {
		// Tertiary text forces big icons whatever is passed. The shared default cover is resized
		// to match, for every adapter instance.
		useBigIcons = showTertiary || big;
		defaultCover.setBounds(
                useBigIcons ? new Rect(0,0, SqueezeCtrl.bigIconSize, SqueezeCtrl.bigIconSize) : new Rect(0,0, SqueezeCtrl.smallIconSize, SqueezeCtrl.smallIconSize));
	}

	public final void setTertiaryEnabled(boolean enable) {
		this.showTertiary = enable;
		// Disabling tertiary text leaves useBigIcons as it was.
		if (this.showTertiary) {
			setBigIcons(true);
		}
	}

	@Override
	public final void onDragStarted() {
        this.notifyDataSetChanged();
	}

	@Override
	public final void onDragFinished() {
        this.notifyDataSetChanged();
	}
	

	/****************************
	***  Click Listeners  ***
	****************************/

    private final View.OnClickListener deleteListener = new View.OnClickListener() {
        // Each of these listeners finds the row view that contains the clicked view and passes it
        // to the listener field.
        public void onClick(View v) {
            listener.onItemDelete(SqueezeUtils.findRecyclerItemView(v));
        }
    };

	private final View.OnClickListener itemClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			listener.onItemClick(SqueezeUtils.findRecyclerItemView(v));
		}
	};

	private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			listener.onItemLongClick(SqueezeUtils.findRecyclerItemView(v)); 
			// The long press is taken, so its release is no click (an add) as well.
			return true;
		}
	};

    private final View.OnClickListener addClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            listener.onAddClicked(SqueezeUtils.findRecyclerItemView(v));
        }
    };

    private final AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> spinner, android.view.View view, int position, long id) {
            SqueezeUtils.findRecyclerItemView(spinner);
            listener.onSpinnerSelected((Spinner)spinner, position);
        }
        public void onNothingSelected(AdapterView<?> spinner) {
            SqueezeUtils.findRecyclerItemView(spinner);
        }
    };
}
