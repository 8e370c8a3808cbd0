/*
 * Backs an expandable list in which each group is a TreeNode with exactly one child row. That row
 * holds a GridlistView that shows all of the node's videos through a grid adapter chosen by the
 * node's type. Group headers show the node's parent text and icon with an expand or collapse
 * label. When a node's totalNum exceeds the videos it holds, the child row shows a more control.
 * That control calls the registered OnMoreClickListener with the group position and switches
 * itself to a loading state. The node list and both listeners are read each time a row is bound.
 */
package com.nordarex.yzvideo.yzvideo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordarex.yzvideo.yzvideo.R;
import com.nordarex.yzvideo.yzvideo.entity.Video;
import com.nordarex.yzvideo.yzvideo.view.GridlistView;

import java.util.ArrayList;
import java.util.List;

/**
 * ExAdapter 用于ExpandableListView的适配器
 * 
 */
public class ExAdapter extends BaseExpandableListAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Starts empty, so getGroupCount returns 0 before updateTreeNode is called.
	 */
	private ArrayList<TreeNode> treeNodes = new ArrayList<TreeNode>();

	// 树形节点
	public static class TreeNode {

		// 父亲节点
		public Object parent;
		// 父亲节点类型 0 视频列表类型 1 频道类型
		public int type;
		// 父亲节点的图标
		public Integer parentImg;
		/**
		 * Number of videos available for this node. When it is larger than childList.size(), the
		 * child row shows the more control.
		 */
		public int totalNum;
		// 孩子节点
		public ArrayList<Video> childList = new ArrayList<Video>();
	}

	public ExAdapter(Context context) {
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * GridView item的点击事件
	 */
	private AdapterView.OnItemClickListener onItemClickListener;

	public void setOnItemClickListener(
			AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/** 加载更多接口 */
	public interface OnMoreClickListener {
		public void onMoreClick(View view, int position);
	}

	/** 加载更多点击事件 */
	private OnMoreClickListener onMoreClickListener;

	public void setOnMoreClickListener(OnMoreClickListener onMoreClickListener) {
		this.onMoreClickListener = onMoreClickListener;
	}

	public List<TreeNode> getTreeNode() {
		return treeNodes;
	}

	public void updateTreeNode(ArrayList<TreeNode> nodes) {
		// Replaces the list reference without notifying, so callers refresh the list view
		// themselves. The passed list is not copied, so later edits to it show through.
		treeNodes = nodes;
	}

	public void removeAll() {
		// Clears whichever list is current, which is the caller's own list if one was passed to
		// updateTreeNode.
		treeNodes.clear();
	}

	public Object getChild(int groupPosition, int childPosition) {
		return treeNodes.get(groupPosition).childList.get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	private View layout_more;

	@Override
	public View getChildView(final int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = layoutInflater.inflate(
					R.layout.fragment_videos_gridview_item, null);
		}
		// gridlistView and layout_more are instance fields overwritten on every bind, so they
		// point at the views of the most recently bound child row.
		gridlistView = (GridlistView) convertView
				.findViewById(R.id.fragment_videos_gridView_item_grid);
		layout_more = convertView
				.findViewById(R.id.fragment_videos_gridView_item_content_more);
		// A new grid adapter is created on every bind, over the node's own childList.
		gridlistView.setAdapter(getMeauAdapter(groupPosition));
		View fragment_videos_gridView_item_line = convertView
				.findViewById(R.id.fragment_videos_gridView_item_line);
		// Groups are compared by reference, so the separator is hidden for the last group and for
		// any group whose parent is that same object.
		if (getGroup(groupPosition) == getGroup(getGroupCount() - 1)) {
			fragment_videos_gridView_item_line.setVisibility(View.GONE);
		} else {
			fragment_videos_gridView_item_line.setVisibility(View.VISIBLE);
		}
		// Listeners are attached only when they are registered. With none set, a recycled row
		// keeps whatever listener an earlier bind gave it.
		if (null != onItemClickListener) {
			gridlistView.setOnItemClickListener(onItemClickListener);
		}
		TreeNode treeNode = treeNodes.get(groupPosition);
		if (treeNode.totalNum > treeNode.childList.size()) {
			layout_more.setVisibility(View.VISIBLE);
		} else {
			layout_more.setVisibility(View.GONE);
		}
		if (null != onMoreClickListener) {
			// groupPosition is final and captured, so each bound row reports the group it was
			// bound for.
			layout_more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onMoreClickListener.onMoreClick(v, groupPosition);
					v.findViewById(
							R.id.fragment_videos_gridView_item_progress)
							.setVisibility(View.VISIBLE);
					((TextView) v
							.findViewById(R.id.fragment_videos_gridView_item_text_more))
							.setText("加载中");
				}
			});
		}
		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		// Each group has one child, the grid row, whatever the size of its childList.
		return 1;
	}

	public Object getGroup(int groupPosition) {
		return treeNodes.get(groupPosition).parent;
	}

	public int getGroupCount() {
		return treeNodes.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public Integer getGroupImg(int groupPosition) {
		return treeNodes.get(groupPosition).parentImg;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.member_listview, null);
		}
		// 类型
		TextView tvTitle = (TextView) convertView
				.findViewById(R.id.content_001);

		TextView shouqi_zhankai = (TextView) convertView
				.findViewById(R.id.shouqi_zhankai);
		tvTitle.setText(getGroup(groupPosition).toString());
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.ImageView01);
		// parentImg is unboxed here, so a node needs a non-null icon before its header is drawn.
		imageView
				.setImageResource(treeNodes.get(groupPosition).parentImg);
		ImageView image = (ImageView) convertView.findViewById(R.id.tubiao);
		View member_listview_line = convertView
				.findViewById(R.id.member_listview_line);
		if (isExpanded) {
			image.setImageResource(R.drawable.video_collect);
			shouqi_zhankai.setText("收起");
			member_listview_line.setVisibility(View.GONE);
		} else {
			image.setImageResource(R.drawable.video_open);
			shouqi_zhankai.setText("展开");

			if (getGroup(groupPosition) == getGroup(getGroupCount() - 1)) {
				member_listview_line.setVisibility(View.GONE);
			} else {
				member_listview_line.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private BaseAdapter simpleAdapter;
	private GridlistView gridlistView;

	/**
	 * 获取菜单适配器
	 * 
	 * @param groupPosition 分组位置
	 * @return 按分组类型创建的适配器
	 */
	private BaseAdapter getMeauAdapter(int groupPosition) {

		// Type 0 gets a VideoListGridViewAdapter and type 1 a ChannelGridViewAdapter. Any other
		// type returns simpleAdapter from the previous call, which is null if there was none.
		int type = treeNodes.get(groupPosition).type;
		if (type == 0) {
			simpleAdapter = new VideoListGridViewAdapter(context,
					treeNodes.get(groupPosition).childList);
		} else if (type == 1) {
			simpleAdapter = new ChannelGridViewAdapter(context,
					treeNodes.get(groupPosition).childList);
		}

		return simpleAdapter;
	}
}
