package com.bralara.actions;

import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbStringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One list item per action. Each position has its own view type, so every action builds its own
 * view holder, which is cached by position.
 */
public class ActionsAdapter extends RecyclerView.Adapter<Action.ActionViewHolder> {
  private static final String TAG = PbLog.TAG("ActionsAdapter");

  private final Handler mHandler;
  private final LayoutInflater mLayoutInflater;
  /**
   * Add the color filter so that every action list item has a consistent color icon for its action state
   */
  private int mActionIconColorFilter = Color.WHITE;
  /**
   * The currently expanded item
   */
  private int mExpandedItemPosition = -1;
  /**
   * the action UI callbacks
   */
  private final Action.ActionUiCallbacks mActionUiCallbacks;
  /**
   * the position of each action by its id
   */
  private final Map<String, Integer> mActionIdToPositionMap;
  /**
   * the list of actions
   */
  private final List<Action> mListActions;
  /**
   * the list of cached action view holders
   */
  private final Action.ActionViewHolder[] mArrayActionViewHolders;

  /**
   * the layout manager of the recycler view that uses the adapter
   */
  private LinearLayoutManager mLayoutManager;

  public ActionsAdapter(@NonNull Action.ActionUiCallbacks actionUiCallbacks, @NonNull List<Action> actions) {
    mActionUiCallbacks = actionUiCallbacks;
    mLayoutInflater = LayoutInflater.from(mActionUiCallbacks.getActivity());
    mHandler = new Handler();
    mActionIdToPositionMap = new HashMap<>();
    mListActions = new ArrayList<>();
    for (Action action : actions) {
      // The position is the map size before adding, so ids get 0, 1, 2… For a duplicate id the map
      // keeps the later position, while the list keeps both items.
      mActionIdToPositionMap.put(action.getId(), mActionIdToPositionMap.size());
      mListActions.add(action);
    }
    // Sized once. The list never changes after construction, so cached positions stay valid.
    mArrayActionViewHolders = new Action.ActionViewHolder[mListActions.size()];
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);
    mLayoutManager = null;
  }

  /**
   * Add the color filter so that every action list item has a consistent color icon for its action state
   */
  public int getActionIconColorFilter() {
    return mActionIconColorFilter;
  }

  /**
   * Add the color filter so that every action list item has a consistent color icon for its action state
   */
  public void setActionIconColorFilter(int actionIconColorFilter) {
    mActionIconColorFilter = actionIconColorFilter;
  }

  @Override
  public int getItemCount() {
    return mListActions.size();
  }

  @Override
  public Action.ActionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    final ViewGroup container = (ViewGroup) mLayoutInflater.inflate(R.layout.action_list_item, viewGroup, false);
    // The view type equals the position (see getItemViewType), so it selects the action.
    final Action action = getItemAtPosition(viewType);
    return action.onCreateViewHolder(container);
  }

  @Override
  public void onBindViewHolder(Action.ActionViewHolder holder, int position) {
    // The holder most recently bound at a position is cached, replacing any earlier holder for that
    // position.
    mArrayActionViewHolders[position] = holder;
    final Action action = getItemAtPosition(position);
    holder.onBind(this, mLayoutInflater, action, mActionUiCallbacks);

    final boolean expand = (position == mExpandedItemPosition);
    // Reapplies the expanded state on every bind without forcing a change notification.
    expandItem(action.getId(), expand, false);
  }

  /**
   * @return the element with specified id or null if the element doesn't exist.
   */
  public Action getItemById(String id) {
    int position = getItemPosition(id);
    return (position == -1) ? null : getItemAtPosition(position);
  }

  /**
   * @return the element at the specified position.
   */
  private Action getItemAtPosition(int position) {
    return mListActions.get(position);
  }

  /**
   * @return the position of the element with the specified id or -1 if the id in null or it doesn't exist
   */
  private int getItemPosition(String id) {
    if (PbStringUtils.isNullOrEmpty(id)) return -1;
    final Integer position = mActionIdToPositionMap.get(id);
    return (position != null) ? position : -1;
  }

  /**
   * @return the view holder of the item with the specified id
   */
  protected Action.ActionViewHolder getViewHolder(String id) {
    PbLog.i(TAG, "getViewHolder(itemId=" + PbStringUtils.quote(id) + ")");
    return (getViewHolderAtPosition(getItemPosition(id)));
  }

  /**
   * @return the view holder of the specified item
   */
  protected Action.ActionViewHolder getViewHolderAtPosition(int position) {
    // Returns null for -1, an out-of-range position, or a position whose holder has not been bound
    // yet.
    return ((position >= 0) && (position < mArrayActionViewHolders.length)) ? mArrayActionViewHolders[position] : null;
  }

  /**
   * Expand or collapse the element with the specified id, if it exists.
   */
  protected void expandItem(String id, boolean expand, boolean forceNotifyItemChanged) {
    PbLog.i(TAG, "expandItem(itemId=" + PbStringUtils.quote(id) + ", expand=" + expand + ", forceNotifyItemChanged=" + forceNotifyItemChanged+ ")");
    expandItemAtPosition(getItemPosition(id),expand,forceNotifyItemChanged);
  }

  private void expandItemAtPosition(final int position, boolean expand, boolean forceNotifyItemChanged) {
    PbLog.i(TAG, "expandItemAtPosition(itemPosition=" + position + ", expand=" + expand + ", forceNotifyItemChanged=" + forceNotifyItemChanged+ ")");
    if (position == -1) return;
    PbLog.i(TAG, "expandItemAtPosition: BEFORE mExpandedItemPosition=" + mExpandedItemPosition);
    Action.ActionViewHolder viewHolder = getViewHolderAtPosition(position);
    boolean notifyDataSetChanged = true;
    boolean scrollToPosition = false;
    if (expand) {
      // Only one item is expanded at a time, so the previously expanded item is collapsed first.
      if ((mExpandedItemPosition != -1) && (position != mExpandedItemPosition)) {
        expandItemAtPosition(mExpandedItemPosition, false, false);
      }
      mExpandedItemPosition = position;
      // No bound holder means the item is off screen, so it is scrolled into view and rebound.
      if (viewHolder == null) {
        scrollToPosition = true;
      } else {
        scrollToPosition = !viewHolder.isExpanded();
        viewHolder.expand(true);
      }
      // Notify only when the item was collapsed before; an already expanded item needs no rebind.
      notifyDataSetChanged = scrollToPosition;
    } else {
      if (position == mExpandedItemPosition) {
        mExpandedItemPosition = -1;
      }
      if (viewHolder != null) {
        notifyDataSetChanged = viewHolder.isExpanded();
        viewHolder.expand(false);
      }
    }
    if (forceNotifyItemChanged || notifyDataSetChanged) {
      final boolean finalScrollToPosition = scrollToPosition;
      // Posted rather than called directly. This code is reached from onBindViewHolder, and
      // RecyclerView rejects change notifications during layout.
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          notifyItemChanged(position);
          // The layout manager is null once the adapter is detached from its RecyclerView.
          if (finalScrollToPosition && mLayoutManager != null) {
            mLayoutManager.scrollToPosition(position);
          }
        }
      });
    }
    PbLog.i(TAG, "expandItemAtPosition: AFTER mExpandedItemPosition=" + mExpandedItemPosition);
  }

  @Override
  public int getItemViewType(int position) {
    // each position has its own view type so every action creates its own view holder
    return position;
  }
}
