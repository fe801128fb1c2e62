/*
 * Reorders three stored entries on the organize screen by driving its ItemTouchHelper callback
 * directly, then checks that the new order reaches the database, the result code and the main
 * list. Layout creates the view holders, a drag is started, moved and cleared, and the done menu
 * item commits the order.
 */
package com.fendefen.countdown;

import static com.fendefen.countdown.GoalActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fendefen.countdown.data.AddictionDatabase;
import com.fendefen.countdown.models.Addiction;
import com.fendefen.countdown.models.ResultCodes;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {
    @Test
    public void draggedOrderIsStoredOnDone() {
        // Stored in the order A, B, C, so position 0 starts as A.
        MainActivityTest.store("A", DateTime.now().plusDays(1));
        MainActivityTest.store("B", DateTime.now().plusDays(2));
        MainActivityTest.store("C", DateTime.now().plusDays(3));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_organize);
        Intent organize = shadowOf(main).getNextStartedActivity();
        OrderActivity screen = Robolectric.buildActivity(OrderActivity.class, organize).setup().get();
        idle();

        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Measuring and laying out the RecyclerView creates its view holders; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // ItemTouchHelper attaches itself as an item decoration, so decoration 0 is the helper and
        // its mCallback field is the screen's callback.
        ItemTouchHelper.Callback drag = ReflectionHelpers.getField(list.getItemDecorationAt(0), "mCallback");
        assertTrue(drag.isLongPressDragEnabled());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // Starting a drag marks the held row as activated.
        drag.onSelectedChanged(first, ItemTouchHelper.ACTION_STATE_DRAG);
        assertTrue(first.itemView.isActivated());
        // Moving A from position 0 onto position 2 turns A, B, C into B, C, A.
        drag.onMove(list, first, list.findViewHolderForAdapterPosition(2));
        drag.clearView(list, first);
        shadowOf(screen).clickMenuItem(R.id.action_done);

        assertEquals(ResultCodes.REORDERED, shadowOf(screen).getResultCode());
        ArrayList<Addiction> stored = new AddictionDatabase(RuntimeEnvironment.getApplication()).getAddictions();
        assertEquals("BCA", stored.get(0).name + stored.get(1).name + stored.get(2).name);
        // Delivering REORDERED to MainActivity makes it reload, so its first row is now B.
        shadowOf(main).receiveResult(organize, ResultCodes.REORDERED, null);
        assertEquals("B", ((Addiction) ((ListView) main.findViewById(R.id.lvEntries)).getAdapter().getItem(0)).name);
    }
}
