/*
 * Shows scanned package files as list rows under a header that first holds a spinner and a status
 * text. Rows arrive through addFiles and are cleared by refresh. Once the count is known,
 * updateHeader either drops the header or swaps in a result message. A row click passes that row's
 * path to the registered OnPackageSelectedListener, which also receives onReset when the owner
 * calls reset.
 */
package cn.drarito.update.core.update.offline;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import adapter.FileListAdapter;
import util.StringUtils;

public class FileListView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener{

	public OnPackageSelectedListener listener = null;
	public boolean itemClicking = false;
	
	public FileListAdapter adapter = null;
	public LinearLayout headerLayout = null;
	public Context context=null;
	
	public FileListView(Context c) {
		super(c);
		context=c;
		adapter = new FileListAdapter(context);
		initHeader();
		setAdapter(adapter);
		this.setOnItemClickListener(this);
	}

	/**
	 * Builds the loading header as a spinner beside a localized status text, centered with 4 px of
	 * top and bottom padding; updateHeader later reuses this same headerLayout object.
	 */
	public final void initHeader() {
		headerLayout = new LinearLayout(context);
		ProgressBar pb = new ProgressBar(context);
		String tips = StringUtils.translateByLocale(context, "content_list_status");
		TextView tv = makeTextView(context,tips,Gravity.CENTER);
		headerLayout.addView(pb, new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		headerLayout.addView(tv, new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		headerLayout.setGravity(Gravity.CENTER);
		headerLayout.setPadding(0, 4, 0, 4);
		addHeaderView(headerLayout);
	}

	public void refresh() {
		adapter.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Text is white at size 18; initHeader passes Gravity.CENTER, a positive constant, to center
	 * it, while updateHeader passes -1 to keep the default gravity.
	 */
	public final TextView makeTextView(Context c,String text, int center) {
		TextView tv = new TextView(c);
		tv.setText(text);
		tv.setTextColor(0xFFFFFFFF);
		tv.setTextSize(18);
		if (center > 0) {
			tv.setGravity(Gravity.CENTER);
		}
		return tv;
	}
	
	public void reset(){
		if(listener!=null){
			listener.onReset();
		}
	}

	/**
	 * The header is always detached first, so with num 1 or more the list ends up with no header
	 * at all; with num 0 or less the same layout is emptied and re-added holding only the result
	 * message.
	 */
	public void updateHeader(int num) {
		this.removeHeaderView(headerLayout);
		// with no results the progress header is replaced by a result message
		if (num <= 0) {
			headerLayout.removeAllViewsInLayout();
			String textResult = StringUtils.translateByLocale(context, "content_list_result");
			TextView tv = makeTextView(context,textResult, -1);
			headerLayout.addView(tv, new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			headerLayout.setPadding(18, 18, 0, 18);
			addHeaderView(headerLayout);
		}
	}

	public void addFiles(Object[] params) {
		adapter.addFiles(params);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The flag stays set for the whole listener call, so a click that arrives re-entrantly
		// during it is ignored.
		if (itemClicking) {
			return;
		}
		itemClicking = true;

		// item layout: {name, absolute path, last modified date}
		Object[] item = (Object[]) parent.getItemAtPosition(position);
		// The header row was added without item data, so clicking it yields null here and is
		// skipped.
		if (listener != null && item != null) {
			listener.onPackageSelected((String) item[1]);
		}
		itemClicking = false;
	}

	

	/**
	 * Counts only adapter rows and never the header, which is the number updateTitle shows; the
	 * null check covers calls made during the ListView constructor, before the adapter field is
	 * assigned.
	 */
	@Override
	public int getCount() {
		return adapter==null?0:adapter.getCount();
	}
	
	public void setOnPackageSelectedListener(
			OnPackageSelectedListener listener) {
		this.listener = listener;
	}

	public interface OnPackageSelectedListener {
		public void onPackageSelected(String path);
		public void onReset();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		adapter.selectItem(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

}
