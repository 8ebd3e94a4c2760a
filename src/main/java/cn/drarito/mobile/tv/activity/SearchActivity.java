/*
 * Searches the video catalog and shows the results in a list. onCreate binds the layout, then
 * observeResults creates the SearchViewModel and subscribes to its results, then bindListeners
 * wires the search button, Enter key, retry and back buttons to that view model. Each emitted
 * result list either shows the retry button (when the view model reports an error), a fresh
 * adapter over the items, or the no-data view. Tapping an item opens PlayerActivity with the
 * chosen video. The hot catalog is requested on every resume.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import callback.PlayContinueCallback;
import util.StringUtils;

import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.adapter.SearchAdapter;
import cn.drarito.mobile.tv.databinding.SearchBinding;
import cn.drarito.mobile.tv.viewmodel.SearchViewModel;
import cn.drarito.mobile.tv.widget.DrawableDividerItemDecoration;

/**
 * 搜索
 */

public class SearchActivity extends BaseActivity {

    public SearchBinding binding;
    public SearchViewModel viewModel;
    /**
     * Last text submitted through the button or Enter key; it stays null until the first attempt
     * and decides what retry reloads.
     */
    public String keyword;

    /**
     * Requires viewModel to be set already, which onCreate ensures by calling observeResults
     * first.
     */
    private void bindListeners() {
        //触发搜索按钮
        binding.searchAction.setOnClickListener(v -> {
            keyword = binding.inputKeyword.getText().toString();
            if (TextUtils.isEmpty(keyword)) {
                Toast.makeText(SearchActivity.this, getString(R.string.search_keyword_null),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(SearchActivity.this.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
            // Clears the retry and no-data views, shows loading and detaches and hides the list,
            // so only the observer's outcome is visible afterwards.
            binding.retry.setVisibility(View.GONE);
            binding.noData.setVisibility(View.GONE);
            binding.loading.setVisibility(View.VISIBLE);
            binding.searchRecyclerView.setAdapter(null);
            binding.searchRecyclerView.setVisibility(View.GONE);

            viewModel.search(keyword);
        });
        // 重新加载搜索
        binding.retry.setOnClickListener(v -> {
            // Reloads the hot catalog when no keyword is stored, otherwise repeats the last
            // search.
            if (StringUtils.isEmpty(keyword)) {
                viewModel.loadHotCatalog();
            }else {
                viewModel.search(keyword);
            }
        });
        // 键盘触发搜索
        binding.inputKeyword.setOnKeyListener((v, keyCode, event) -> {
            // Consumes only Enter, and only one pass of searching runs on each Enter event; unlike
            // the button, this path does not hide the keyboard or reset the views before
            // searching.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                keyword = binding.inputKeyword.getText().toString();
                if (TextUtils.isEmpty(keyword)) {
                    Toast.makeText(this, getString(R.string.search_keyword_null),
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
                viewModel.search(keyword);
                return true;
            }
            return false;
        });
        // 返回
        binding.btnBack.setOnClickListener(v -> finish());
    }

    public void observeResults(){
        // Scoped to this activity, so the same view model instance survives configuration changes.
        viewModel = new ViewModelProvider(this).get(SearchViewModel.class);
        viewModel.getResults().observe(this, datas -> {

            binding.loading.setVisibility(View.GONE);
            // An error takes precedence over any data, so a non-null error shows retry even when
            // the list is non-empty.
            if (viewModel.getError() != null) {
                binding.retry.setVisibility(View.VISIBLE);
                binding.searchRecyclerView.setAdapter(null);
            } else if ((datas != null && datas.size() > 0)) {
                binding.searchRecyclerView.setVisibility(View.VISIBLE);
                // A new adapter and layout manager are set on every non-empty emission.
                SearchAdapter adapter = new SearchAdapter(R.layout.list_item, datas);
                binding.searchRecyclerView.setLayoutManager(
                        new LinearLayoutManager(SearchActivity.this,
                                LinearLayoutManager.VERTICAL,
                                false));
                binding.searchRecyclerView.setAdapter(adapter);
                DrawableDividerItemDecoration itemDecoration = new DrawableDividerItemDecoration(
                        SearchActivity.this, LinearLayoutManager.VERTICAL,
                        R.drawable.divider);
                // Guards against stacking a new divider on each emission; only the first
                // decoration is kept.
                if (binding.searchRecyclerView.getItemDecorationCount() == 0)
                binding.searchRecyclerView
                        .addItemDecoration(itemDecoration);


                adapter.setOnItemClickListener((clickedAdapter, view, position) -> {
                    if (!(clickedAdapter instanceof SearchAdapter)) return;

                    // Passes the tapped video and a continue tag that PlayerActivity reads under
                    // "PARM_VEDIO" and "continueTag".
                    VideoDetailInfo video = ((SearchAdapter) clickedAdapter).getItem(position);
                    Intent intent = new Intent(SearchActivity.this, PlayerActivity.class);
                    intent.putExtra("PARM_VEDIO", video);
                    intent.putExtra("continueTag", PlayContinueCallback.ContinueTag.SHOWCONFIMCONTINUE);
                    startActivity(intent);
                });

                binding.noData.setVisibility(View.GONE);
            } else {
                binding.searchRecyclerView.setAdapter(null);
                binding.noData.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = SearchBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        observeResults();

        bindListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, including the first one after onCreate.
        viewModel.loadHotCatalog();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both checks are needed: getCurrentFocus is null when no view has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    @Override
    public void finish() {
        super.finish();
        // Applied on every close, including the back button, so the screen slides out to the
        // right.
        overridePendingTransition(R.anim.sliding_right_in, R.anim.sliding_right_out);
    }
}
