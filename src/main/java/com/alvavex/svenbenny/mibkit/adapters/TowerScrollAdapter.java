/*
 * Keeps the blocks of one scrolling page positioned and decides which of them have views in a
 * parent ViewGroup. The constructor calls sortList, which computes each block's layout params,
 * files blocks by top and bottom coordinate in two sorted maps and gives each a layer index; the
 * constructor then takes the largest non-modal block bottom as the tower height. As the visible
 * range changes, addView renders blocks entering a coordinate range, placing their views next to
 * already rendered neighbours so child order follows layer order, and remove detaches blocks
 * leaving it. View hierarchy state is saved by view id on removal and restored on re-add, and
 * saveState and restoreState carry that store through a Parcel.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout.LayoutParams;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock.ClickableAreaView;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.renderers.BlockRenderer;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.InlinePopupView;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

public class TowerScrollAdapter 
{
	private static final String LOG_TAG = "TowerScrollAdapter";
	private static final double DEFAULT_MIB_VERSION = 5.0;
	/**
	 * Versions at or above this value select top-left ordering in auto mode; the fallback default
	 * equals it, so an unparsable version also gets top-left ordering.
	 */
	private static final double TOPLEFT_SORT_MIN_VERSION = 5.0;

    /**
     * Layer order modes, matched against the brand_a_layer_order_mode integer resource in
     * sortList; AUTO resolves to one of the other two from the version string.
     */
    public static final int LAYOUT_AUTO = 0;
    public static final int LAYOUT_TOPLEFT = 1;
    public static final int LAYOUT_NONE = 2;

	/**
	 * Largest bottom among non-modal blocks, set once in the constructor.
	 */
	private int mTowerHeight = 0;
    public Context mContext;
    public float mScaleFactor;
    public IssueBorder mIssueBorder;
    public DisplayImageOptions mImageOptions;
    /**
     * Keyed by each block's top as computed by getBlockTop; several blocks can share a key, hence
     * the list values.
     */
    public SortedMap<Integer, ArrayList<Block>> mSortedBlockTopMap;
    /**
     * Keyed by getBlockBottom; its last key serves as the page's total height.
     */
    public SortedMap<Integer, ArrayList<Block>> mSortedBlockBottomMap;
    /**
     * Layer index to the views rendered for that block; a key present here means the block is
     * attached, which addView checks to avoid rendering twice and remove uses to find views to
     * detach.
     */
    public SortedMap<Integer, List<View>> mSortedViewListMap;
    public Map<Block, Integer> mBlockMap;//Map Block to its layer order index
    /**
     * Per-block layout params from sortList, passed to the renderer and read by TopLeftComparator.
     */
    public Map<Block, LayoutParams> mBlockLayoutParamsMap;
    /**
     * View id to that view's saved hierarchy state, filled on removal and read on re-add; views
     * sharing an id overwrite each other's entry.
     */
    public SparseArray<SparseArray<Parcelable>> mSavedStates;

    public TowerScrollAdapter(Context context, float scaleFactor, DisplayImageOptions imageOptions, List<Block> data, IssueBorder border, String mibVersion)
	{
		mContext = context;
		mScaleFactor = scaleFactor;
		mIssueBorder = border;
		mImageOptions = imageOptions;
        int numBlocks = data.size();
		mBlockMap = new HashMap<Block, Integer>(numBlocks);
        mBlockLayoutParamsMap = new HashMap<Block, LayoutParams>(numBlocks);
		mSortedBlockTopMap = new TreeMap<Integer, ArrayList<Block>>();
		mSortedBlockBottomMap = new TreeMap<Integer, ArrayList<Block>>();
		mSortedViewListMap = new TreeMap<Integer, List<View>>();
        mSavedStates = new SparseArray<SparseArray<Parcelable>>();
        // sortList must run before the loop below, since it fills mBlockMap and
        // mBlockLayoutParamsMap, which the loop reads.
        sortList(data, mibVersion);
		int blockBottom;
		int marginTop;
		int marginBottom;
		int height;
		
		for(Block b : mBlockMap.keySet())
		{//Determine TowerHeight
			if (b.getPopupInfo() == null || b.getPopupInfo().getPopupType() != PopupInfo.PopupType.MODAL)
			{//Ignore modal popups
				blockBottom = mBlockLayoutParamsMap.get(b).topMargin + b.getHeight();
				marginTop = b.getMarginTop();
				marginBottom = b.getMarginBottom();
				// Example: topMargin 1000, height 500, margins 20 and 30 give 1000 + 500 - 50 =
				// 1450. Unlike getBlockBottom, clickable areas are not considered here.
				height = blockBottom - (marginTop + marginBottom);
				if(height > mTowerHeight)
				{
					mTowerHeight = height;
				}
			}
		}
	}
	
	/**
	 * Renders blocks selected by direction for the range from (inclusive) to to (exclusive);
	 * subMap on a TreeMap throws IllegalArgumentException when from is greater than to.
	 */
	public void addView(int from, int to, ViewGroup parent, int direction)
	{
		HashSet<Block> blocksToAdd = new HashSet<Block>();
		
		// A positive direction picks blocks whose top falls in the range, a negative one blocks
		// whose bottom falls in it.
		if(direction > 0)
		{
			SortedMap<Integer, ArrayList<Block>> subMap = mSortedBlockTopMap.subMap(from, to);
			
			for(Entry<Integer, ArrayList<Block>> entry : subMap.entrySet())
			{
				blocksToAdd.addAll(entry.getValue());
			}
		}
		else if(direction < 0)
		{
			SortedMap<Integer, ArrayList<Block>> subMap = mSortedBlockBottomMap.subMap(from, to);
			
			for(Entry<Integer, ArrayList<Block>> entry : subMap.entrySet())
			{
				blocksToAdd.addAll(entry.getValue());
			}
		}
		else 
		{
			// Direction 0 picks every block overlapping the range: those starting before to, minus
			// those that ended before from. Example with from 1000 and to 2000: a block spanning
			// 500 to 1200 stays, one spanning 100 to 900 is dropped.
			SortedMap<Integer, ArrayList<Block>> map = mSortedBlockTopMap.headMap(to);
			
			for(Entry<Integer, ArrayList<Block>> entry : map.entrySet())
			{
				blocksToAdd.addAll(entry.getValue());
			}
			
			map = mSortedBlockBottomMap.headMap(from);
			
			for(Entry<Integer, ArrayList<Block>> entry : map.entrySet())
			{
				blocksToAdd.removeAll(entry.getValue());
			}
		}
		
		int index;
		LayoutParams lp;
		List<View> viewList;

        for(Block b : blocksToAdd)
		{
			index = mBlockMap.get(b);

            // Already rendered blocks keep their existing views.
            if (mSortedViewListMap.containsKey(index))
			{
				continue;
			}
			
			lp = mBlockLayoutParamsMap.get(b);

            // Child position follows layer index: a block above every rendered index is rendered
            // without an insertion index, and one below every rendered index is inserted at child
            // position 0.
            if(mSortedViewListMap.isEmpty() || mSortedViewListMap.lastKey() < index)
			{
				viewList = BlockRenderer.renderBlock(mContext, parent, b, lp, mScaleFactor, mImageOptions, mIssueBorder);
			}
			else if(mSortedViewListMap.firstKey() > index)
			{
				viewList = BlockRenderer.renderBlock(mContext, parent, b, lp, mScaleFactor, mImageOptions, mIssueBorder, 0);
			}
			else
			{
				// Otherwise insert before the first anchor view among higher layers; tailMap
				// includes index, but index was checked absent above, so only higher layers are
				// scanned.
				SortedMap<Integer, List<View>> subMap = mSortedViewListMap.tailMap(index);
				int viewIndex = findValidViewIndex(parent, subMap.values());
				
				if(viewIndex == -1)
				{//No valid tail
					// With no anchor above, scan lower layers from the nearest downward and insert
					// just after the anchor found, or at 0 if there is none.
					LinkedList<List<View>> headMapReverse = new LinkedList<List<View>>(mSortedViewListMap.headMap(index).values());
					Collections.reverse(headMapReverse);
					viewIndex = findValidViewIndex(parent, headMapReverse);
					
					if(viewIndex == -1)
					{
						viewIndex = 0;
					}
					else
					{
						viewIndex++;
					}
				}
				
				viewList = BlockRenderer.renderBlock(mContext, parent, b, lp, mScaleFactor, mImageOptions, mIssueBorder, viewIndex);
			}
			
			// Views with an id whose state was saved by remove get that state back here.
			for(View v : viewList)
			{//Check to see if saved state needs to be restored
				int id = v.getId();
                SparseArray<Parcelable> savedState = mSavedStates.get(id);
				if(savedState != null)
				{
					v.restoreHierarchyState(savedState);
				}
			}
			
			mSortedViewListMap.put(index, viewList);
		}
		
		// bringToFront moves these views to the end of the parent's children after every call, so
		// their child positions do not follow layer order; isIndexValid also keeps them out of the
		// anchor search.
		for(List<View> list : mSortedViewListMap.values())
		{
			for(View v : list)
			{//Ensure ClickableAreaView and InlinePopupView instances are brought to the front
				if(v != null && (ClickableAreaView.class.isInstance(v) || InlinePopupView.class.isInstance(v)))
				{
					v.bringToFront();
				}
			}
		}
	}
	
	/**
	 * Returns the parent child index of the first anchor view found while walking the lists in the
	 * given order, or -1 if none. A valid view that is not a child of parent gives -1 from
	 * indexOfChild, and the search then moves on to the next list.
	 */
	public int findValidViewIndex(ViewGroup parent, Collection<List<View>> views)
	{
		int index = -1;
		
		for(List<View> listVal : views)
		{
			for(View v : listVal)
			{
				if(isIndexValid(v))
				{
					index = parent.indexOfChild(v);
					break;
				}
			}
			
			if(index != -1)
			{
				break;
			}
		}
		
		return index;
	}
	
	/**
	 * Bottom of a block placed at marginTop: its own bottom less its top and bottom margins, or
	 * the lowest clickable area if that reaches further. Example: height 500, marginTop 1000,
	 * margins 20 and 30 give 1450; an area at y 480 with height 100 ends at 1580, so 1580 is
	 * returned.
	 */
	public int getBlockBottom(Block b, int marginTop)
	{
		int blockMarginBottom = b.getHeight() + marginTop;
		int blockMarginTop = b.getMarginTop();
		int blockMarginButton = b.getMarginBottom();
		blockMarginBottom = blockMarginBottom - (blockMarginTop + blockMarginButton);
		int bottom = 0;
		int clickableAreaBottom;
		
		for(AbstractBlockItem abi : b.getBlockItemList())
		{
			if(ClickableAreaBlock.class.isInstance(abi))
			{
				clickableAreaBottom = marginTop + ((ClickableAreaBlock)abi).getY() + ((ClickableAreaBlock)abi).getHeight();
				
				if(bottom < clickableAreaBottom)
				{
					bottom = clickableAreaBottom;
				}
			}
		}
		
		bottom = Math.max(blockMarginBottom, bottom);
		return bottom;
	}
	
	/**
	 * Top of a block placed at marginTop; each clickable area's getX value is added to marginTop,
	 * and only a negative value lowers the result. Example: marginTop 1000 and an area with getX
	 * -40 give 960.
	 */
	public int getBlockTop(Block b, int marginTop)
	{
		int top = marginTop;
		int clickableAreaTop;
		
		for(AbstractBlockItem abi : b.getBlockItemList())
		{
			if(ClickableAreaBlock.class.isInstance(abi))
			{
				clickableAreaTop = marginTop + ((ClickableAreaBlock)abi).getX();
				
				if(top > clickableAreaTop)
				{
					top = clickableAreaTop;
				}
			}
		}
		
		top = Math.min(marginTop, top);
		return top;
	}
	
	/**
	 * Anchor test for insertion: clickable areas, inline popups and video views are never used to
	 * locate a neighbour's child position.
	 */
	public boolean isIndexValid(View v)
	{
		boolean value = !ClickableAreaView.class.isInstance(v) && !AlvaVexVideoView.class.isInstance(v)
						&& !InlinePopupView.class.isInstance(v);
		
		return value;
	}
	
	/**
	 * Detaches blocks selected by direction in [from, to): a negative direction picks by top, a
	 * positive one by bottom, the reverse of addView.
	 */
	public void remove(int from, int to, ViewGroup parent, int direction)
	{
		HashSet<Block> blocksToRemove = new HashSet<Block>();
		
		if(direction < 0)
		{
			SortedMap<Integer, ArrayList<Block>> subMap = mSortedBlockTopMap.subMap(from, to);
			
			for(Entry<Integer, ArrayList<Block>> entry : subMap.entrySet())
			{
				blocksToRemove.addAll(entry.getValue());
			}
		}
		else if(direction > 0)
		{
			SortedMap<Integer, ArrayList<Block>> subMap = mSortedBlockBottomMap.subMap(from, to);
			
			for(Entry<Integer, ArrayList<Block>> entry : subMap.entrySet())
			{
				blocksToRemove.addAll(entry.getValue());
			}
		}
		else 
		{
			// Direction 0 starts from every block and keeps those whose top or bottom lies in the
			// range; all others are removed.
			blocksToRemove.addAll(mBlockMap.keySet());
			SortedMap<Integer, ArrayList<Block>> map = mSortedBlockTopMap.subMap(from, to);
			
			for(Entry<Integer, ArrayList<Block>> entry : map.entrySet())
			{
				blocksToRemove.removeAll(entry.getValue());
			}
			
			map = mSortedBlockBottomMap.subMap(from, to);
			
			for(Entry<Integer, ArrayList<Block>> entry : map.entrySet())
			{
				blocksToRemove.removeAll(entry.getValue());
			}
		}
		
		List<View> viewList;
		int index;

        for(Block b : blocksToRemove)
		{
			// Blocks that were never rendered have no entry and are skipped by the null check.
			index = mBlockMap.get(b);
			viewList = mSortedViewListMap.remove(index);//Removed from list
			if (viewList != null)
			{//This shouldn't be null, but just in case it's null to avoid NPE
				index = 0;
				for(View v : viewList)
				{
					// -1 is View.NO_ID; views without an id are removed without saving state.
					index = v.getId();
					if (index != -1)
					{//Only views with an id can have their state saved
						SparseArray<Parcelable> state = new SparseArray<Parcelable>();
						v.saveHierarchyState(state);
						mSavedStates.put(index, state);//Save state for re-add
					}
					parent.removeView(v);
				}
			}
		}
	}

	/**
	 * Replaces the id-to-state store with the one from a SavedState; a null state or a null store
	 * keeps the current one. A state of another type makes the cast throw ClassCastException.
	 */
	public void restoreState(Parcelable state, ClassLoader loader)
	{
		if(state != null)
		{
			SparseArray<SparseArray<Parcelable>> savedStates = ((SavedState)state).savedStates;
			if(savedStates != null)
			{
				mSavedStates = savedStates;
			}
		}
	}
	
	/**
	 * The returned SavedState holds the adapter's own SparseArray, not a copy, so later removals
	 * still change what it carries until it is written to a Parcel.
	 */
	public Parcelable saveState()
	{
		SavedState state = new SavedState();
		state.savedStates = mSavedStates;
		return state;
	}

    /**
     * Fills mBlockLayoutParamsMap, the top and bottom maps and mBlockMap, and sets each block's
     * calculated top margin. Blocks with hang offset -1 stack, each pushed down by the summed
     * heights of earlier stacking blocks; a block with a hang offset sits at the running offset
     * plus its hang offset and does not move later blocks.
     */
    public void sortList(List<Block> data, String mibVersion)
    {
        //use topleft sort for mib versions 5+
        int orientation = mContext.getApplicationContext().getResources().getConfiguration().orientation;
        int layerOrderMode = mContext.getApplicationContext().getResources().getInteger(R.integer.brand_a_layer_order_mode);

        // Auto mode picks by version: below 5.0 keeps list order, otherwise top-left order.
        if(layerOrderMode == LAYOUT_AUTO)
        {
            double version;
            try
            {
                version = Double.valueOf(mibVersion);
            }
            catch (NumberFormatException e)
            {
                LogUtils.e(LOG_TAG, "Unable to parse mib version.", e);
                version = DEFAULT_MIB_VERSION;//Assume high mib version if parse fails
            }

            if(version < TOPLEFT_SORT_MIN_VERSION)
            {
                layerOrderMode = LAYOUT_NONE;
            }
            else
            {
                layerOrderMode = LAYOUT_TOPLEFT;
            }
        }

        // List order: the layer index is the block's position in data. In landscape data must be
        // non-empty, since its first element is read.
        if(layerOrderMode == LAYOUT_NONE)
        {
            int topMarginOffset = 0;

            if(orientation == Configuration.ORIENTATION_LANDSCAPE)
            {//In landscape, shift blocks up by the border height unless the first block has snap type 1
                Block firstBlock = data.get(0);
                if(firstBlock != null && firstBlock.getSnapType() != 1)
                {
                    topMarginOffset = -mIssueBorder.mBorderHeight;
                }
            }

            Block b;
            LayoutParams lp;
            int shrinkByAmount;

            // Example with base top margins of 0 in portrait: A (height 300, hang offset -1) gets
            // 0 and moves the offset to 300; B with hang offset 50 gets 350 and leaves it at 300;
            // C (height 200) gets 300.
            for(int i = 0; i < data.size(); i++)
            {
                b = data.get(i);
                lp = RenderUtils.getCalculatedLayoutParams(b, mIssueBorder);
                lp.topMargin += topMarginOffset;

                if(b.getHangOffset() != -1)
                {//This is a sticky block, so don't offset from previous block
                    lp.topMargin += b.getHangOffset();
                }

                mBlockMap.put(b, i);
                mBlockLayoutParamsMap.put(b, lp);
                shrinkByAmount = getBlockTop(b, lp.topMargin);
                ArrayList<Block> blockList = mSortedBlockTopMap.get(shrinkByAmount);
                if(blockList == null)
                {
                    blockList = new ArrayList<Block>();
                    mSortedBlockTopMap.put(shrinkByAmount, blockList);
                }

                blockList.add(b);

                shrinkByAmount = getBlockBottom(b, lp.topMargin);
                blockList = mSortedBlockBottomMap.get(shrinkByAmount);
                if(blockList == null)
                {
                    blockList = new ArrayList<Block>();
                    mSortedBlockBottomMap.put(shrinkByAmount, blockList);
                }

                blockList.add(b);

                if(b.getHangOffset() == -1)
                {//If block is non-sticky, offset from previous
                    topMarginOffset += b.getHeight();
                }

                // The stored calculated margin adds the border height back onto the layout top
                // margin.
                b.setCalculatedTopMargin(lp.topMargin + mIssueBorder.mBorderHeight);
            }
        }
        else
        {
            // Top-left order: layout is computed the same way, then layer indices come from
            // sorting.
            int topMarginOffset = 0;

            if(orientation == Configuration.ORIENTATION_LANDSCAPE)
            {//In landscape, shift blocks up by the border height
                topMarginOffset = 0 - mIssueBorder.mBorderHeight;
            }

            List<Pair<Integer, Block>> mergeSortList = new ArrayList<Pair<Integer, Block>>(data.size());
            Block b;
            LayoutParams lp;
            int shrinkByAmount;

            for(Block block : data)
            {
                b = block;
                lp = RenderUtils.getCalculatedLayoutParams(block, mIssueBorder);
                lp.topMargin += topMarginOffset;

                if(block.getHangOffset() != -1)
                {//This is a sticky block, so don't offset from previous block
                    lp.topMargin += block.getHangOffset();
                }

                // The sort key is the running offset before this block's height is added, not
                // lp.topMargin, so a hanging block shares its key with the block after it.
                mergeSortList.add(new Pair<Integer, Block>(topMarginOffset, block));

                mBlockLayoutParamsMap.put(b, lp);

                shrinkByAmount = getBlockTop(b, lp.topMargin);
                ArrayList<Block> blockList = mSortedBlockTopMap.get(shrinkByAmount);
                if(blockList == null)
                {
                    blockList = new ArrayList<Block>();
                    mSortedBlockTopMap.put(shrinkByAmount, blockList);
                }

                blockList.add(b);

                shrinkByAmount = getBlockBottom(b, lp.topMargin);
                blockList = mSortedBlockBottomMap.get(shrinkByAmount);
                if(blockList == null)
                {
                    blockList = new ArrayList<Block>();
                    mSortedBlockBottomMap.put(shrinkByAmount, blockList);
                }

                blockList.add(b);

                if(block.getHangOffset() == -1)
                {//If block is non-sticky, offset from previous
                    topMarginOffset += block.getHeight();
                }

                b.setCalculatedTopMargin(lp.topMargin + mIssueBorder.mBorderHeight);
            }

            // Must follow the loop because the comparator reads mBlockLayoutParamsMap.
            // Collections.sort is stable, so pairs that compare equal keep their data order.
            Collections.sort(mergeSortList, new TopLeftComparator());

            // Only the layout params shift back by the border height here; the top and bottom map
            // keys and the calculated top margins set in the loop keep the landscape offset. In
            // landscape the list must be non-empty.
            if(orientation == Configuration.ORIENTATION_LANDSCAPE && mergeSortList.get(0) != null && mergeSortList.get(0).second.getSnapType() == 1)
            {//First block has snap type 1: undo the landscape border offset for all blocks
                for(LayoutParams lparams : mBlockLayoutParamsMap.values())
                {
                    lparams.topMargin += mIssueBorder.mBorderHeight;
                }
            }

            // The layer index is the block's position after sorting.
            for(int i = 0; i < mergeSortList.size(); i++)
            {
                mBlockMap.put(mergeSortList.get(i).second, i);
            }
        }
    }

	/**
	 * Largest key of the bottom map, or 0 when there are no blocks.
	 */
	public int getTotalHeight()
	{
		int total = 0;
		
		if(mSortedBlockBottomMap != null && !mSortedBlockBottomMap.isEmpty())
		{
			total = mSortedBlockBottomMap.lastKey();//Last key is bottom of page
		}
		
		return total;
	}
	
	public int getTowerHeight()
	{
		return mTowerHeight;
	}
	
	/**
	 * Parcelable carrier for the id-to-state store. The Parcel holds a count, then for each entry
	 * the view id and a Bundle with the state under view_state.
	 */
	public static class SavedState implements Parcelable
	{
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator()
		{
			public final Object createFromParcel(Parcel parcel)
			{
				return new SavedState(parcel);
			}

			public final Object[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
		public SparseArray<SparseArray<Parcelable>> savedStates;
		
		/**
		 * Reads entries in the order writeToParcel wrote them; an entry whose Bundle reads back
		 * null is dropped.
		 */
		public SavedState(Parcel p)
		{
			int size = p.readInt();
			savedStates = new SparseArray<SparseArray<Parcelable>>(size);
			int id;
			Bundle b;
			
			for(int i = 0; i < size; i++)
			{
				id = p.readInt();
				b = p.readBundle();
				if(b != null)
				{
                    SparseArray<Parcelable> viewState = b.getSparseParcelableArray("view_state");
					savedStates.put(id, viewState);
				}
			}
		}
		
		public SavedState()
		{
		}

		/**
		 * 0 means the contents carry no file descriptors.
		 */
		public int describeContents()
		{
			return 0;
		}

		public String toString()
		{
			return "TowerScrollAdapter.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + "}";
		}			
			
		/**
		 * savedStates must be non-null here; the no-argument constructor leaves it null until a
		 * store is assigned.
		 */
		public void writeToParcel(Parcel p, int i)
		{
			int size = savedStates.size();
			p.writeInt(size);
			int key;
			Bundle b;
			
			for(int index = 0; index < size; index++)
			{
				key = savedStates.keyAt(index);
				p.writeInt(key);
				b = new Bundle();
				b.putSparseParcelableArray("view_state", savedStates.get(key));
				p.writeBundle(b);
			}
		}
	}

    /**
     * Orders (sort key, block) pairs by sort key, then by left margin, then by layout height, all
     * ascending. As an inner class it reads the adapter's mBlockLayoutParamsMap, so every compared
     * block needs an entry there.
     */
    private class TopLeftComparator implements Comparator<Pair<Integer, Block>>
    {
        public int compare(Pair<Integer, Block> lhs, Pair<Integer, Block> rhs)
        {
            int leftTop = lhs.first;
            int rightTop = rhs.first;

            if(leftTop != rightTop)
            {
                return leftTop - rightTop;
            }

            Block leftBlock = lhs.second;
            Block rightBlock = rhs.second;

            LayoutParams leftPrm = mBlockLayoutParamsMap.get(leftBlock);
            LayoutParams rightPrm = mBlockLayoutParamsMap.get(rightBlock);

            if(leftPrm.leftMargin != rightPrm.leftMargin)
            {
                return leftPrm.leftMargin - rightPrm.leftMargin;
            }

            return leftPrm.height - rightPrm.height;
        }
    }
}
