/*
 * Lets the user reorder the stored event records by long-press dragging them in a list, then
 * writes the new positions back to the database when the done action is chosen. onCreate loads the
 * records from AddictionDatabase, hands them to EventAdapter, and attaches an ItemTouchHelper
 * whose callback passes moves, selection and release to the adapter. On done, the adapter's items
 * are read in their current order, each record's order field is set to its index and saved, and
 * the activity finishes with ResultCodes.REORDERED.
 */
package com.fendefen.countdown;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.fendefen.countdown.adapters.EventAdapter;
import com.fendefen.countdown.adapters.EventViewHolder;
import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.helpers.ActivityHelper;
import com.fendefen.countdown.utils.ThemeApplier;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.ResultCodes;

import java.util.ArrayList;

public class OrderActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ArrayList<Addiction> addictions;
    EventAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate and setContentView, so any theme it sets is in place when the
        // layout is inflated.
        ThemeApplier.applyTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Organize");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActivityHelper activityHelper = new ActivityHelper(this);

        recyclerView = findViewById(R.id.recyclerView);
        AddictionDatabase addictionRepository = new AddictionDatabase(this);
        addictions = addictionRepository.getAddictions();

        adapter = new EventAdapter(OrderActivity.this, addictions);
        // Drag-only callback: items move vertically, swiping is off, and a drag starts on long
        // press.
        ItemTouchHelper.Callback simpleCallback = new ItemTouchHelper.Callback(){

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // The first argument holds the drag directions and the second the swipe
                // directions; ACTION_STATE_IDLE is 0, so no swipe direction is granted.
                return ItemTouchHelper.Callback.makeMovementFlags
                (
                        ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                        ItemTouchHelper.ACTION_STATE_IDLE
                );
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // Called each time the dragged item passes another one; returning true tells
                // ItemTouchHelper the move was applied, so it keeps tracking the view at its new
                // position.
                adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            // Left empty because no swipe directions are granted above.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
            {
                // Runs when a drag ends; the holder goes to adapter.onItemClear, the counterpart
                // of onItemSelected below.
                super.clearView(recyclerView, viewHolder);

                if(viewHolder instanceof EventViewHolder)
                {
                    EventViewHolder eventViewHolder = (EventViewHolder)viewHolder;

                    adapter.onItemClear(eventViewHolder);
                }
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
            {
                // Only the start of a drag is passed on; the end of a drag is handled in
                // clearView.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    if(viewHolder instanceof EventViewHolder)
                    {
                        adapter.onItemSelected((EventViewHolder)viewHolder);
                    }
                }

                super.onSelectedChanged(viewHolder, actionState);
            }

        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerView.setAdapter(adapter);

        // Shown on every open, since nothing in this screen explains how to start a drag.
        Snackbar.make(findViewById(R.id.rlMain), "Select events by long-pressing, then drag to order", Snackbar.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.order, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_done) {
            AddictionDatabase addictionRepository = new AddictionDatabase(this);
            // The adapter's list is in the order left by the drags, so list positions become the
            // stored order values.
            ArrayList<Addiction> updatedAddictionList = adapter.items;
            for(int i = 0; i < updatedAddictionList.size(); i++) {
                Addiction a = updatedAddictionList.get(i);
                // Example: records A, B, C dragged into C, A, B give C order 0, A order 1, B order
                // 2, each saved with its own updateAddiction call.
                a.order = i;
                addictionRepository.updateAddiction(a);
            }
            setResult(ResultCodes.REORDERED);
            finish();
        } else if (id == android.R.id.home) {
            // The up arrow closes the screen like back, with no records saved and no REORDERED
            // result set.
            super.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
