package com.brarelix.instadp.stories.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brarelix.instadp.R
import com.brarelix.instadp.stories.adapter.InstaAdapter
import com.brarelix.instadp.stories.api.InstaUtils
import com.brarelix.instadp.ui.widget.CircularProgressBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Deprecated("Not Stable")
class LikedPostsFragment : Fragment(R.layout.fragment_users_list) {

    private lateinit var adapter: InstaAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var circularProgressBar: CircularProgressBar
    private lateinit var emptyView: LinearLayout
    private lateinit var emptyTextView: TextView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.usersList)
        circularProgressBar = view.findViewById(R.id.progress)
        emptyView = view.findViewById(R.id.emptyView)
        emptyTextView = view.findViewById(R.id.emptyViewText)

        val refreshButton = view.findViewById<Button>(R.id.refreshBtn)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        refreshButton.setOnClickListener { showLikedPosts() }

        // Called only after the lateinit views above are bound, because it reads emptyView.
        showLikedPosts()

    }

    /**
     * Each refresh tap launches another coroutine, so overlapping fetches may finish in any order.
     * getLikedPosts runs on the Main dispatcher, so blocking work must move off the main thread
     * inside it. The fetch belongs to the view and ends when the view is destroyed.
     */
    private fun showLikedPosts() = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
        // The progress bar is shown and the list and the empty message hidden before fetching, so
        // stale results are not visible while the fetch runs.
        requireView().findViewById<CircularProgressBar>(R.id.progress).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.usersList).visibility = View.GONE
        emptyView.visibility = View.GONE

        val instaUtils = InstaUtils(requireContext())
        val likedPostItemList = instaUtils.getLikedPosts()
        // An empty result ends here and leaves the list hidden.
        if (likedPostItemList.isEmpty()) {
            requireView().findViewById<CircularProgressBar>(R.id.progress).visibility = View.GONE

            emptyView.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.emptyViewText).text =
                "The API didn't return any posts. " +
                        "\nMaybe like some posts, then come back again..."

            return@launch
        }

        requireView().findViewById<RecyclerView>(R.id.usersList).layoutManager =
            LinearLayoutManager(requireContext())
        // Throws ClassCastException unless the returned list is an ArrayList at runtime.
        @Suppress("UNCHECKED_CAST")
        adapter = InstaAdapter(requireActivity(), likedPostItemList as ArrayList<Any>)
        requireView().findViewById<RecyclerView>(R.id.usersList).adapter = adapter

        // Shown only after the adapter is attached.
        requireView().findViewById<RecyclerView>(R.id.usersList).visibility = View.VISIBLE
        requireView().findViewById<CircularProgressBar>(R.id.progress).visibility = View.GONE
    }

}
