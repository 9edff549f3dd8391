/*
 * Exercises NotebookDao for one user. The first listGroups call is expected to seed default
 * groups. A test group then gets three notes, which are counted, sliced, paged by keyword, edited,
 * carried along by a group id rename and deleted. A second test checks that update and delete
 * calls made as one user leave another user's note as it was.
 */
package com.lf.lfbase.oa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.lf.lfbase.JobSupport;
import com.lf.lfbase.util.Pager;

/** The notebook, its notes and groups. */
public class NotebookDaoTest extends JobSupport {

    @Test
    public void notesInGroups() throws Exception {
        String u = "admin";
        // first use creates the four default groups
        String[] groups = NotebookDao.listGroups(u);
        // Twelve values are four groups of three fields each, flattened into one array, and the
        // first group's fields are compared next.
        assertEquals(12, groups.length);
        assertArrayEquals(new String[] { "01", "记事本", "DEB887" }, Arrays.copyOf(groups, 3));
        NotebookDao.addGroup(u, "oa9", "oa-group", "FFFFFF");
        NotebookDao.addNote(u, "apples and pears", "127.0.0.1", "oa9", "oa-fruit");
        NotebookDao.addNote(u, "buy milk", "127.0.0.1", "oa9", "oa-milk");
        NotebookDao.addNote(u, "buy bread", "127.0.0.1", "oa9", "oa-bread");
        assertEquals("3", NotebookDao.countNotes(u, "oa9"));
        // two from the second note on (columns id,user_id,content,reg_ip,reg_time,group_id,title)
        String[] two = NotebookDao.listNotes(u, "oa9", "1", "2");
        // Offset "1" and limit "2" give two rows of seven columns, so 2 × 7 = 14 values.
        assertEquals(14, two.length);

        // a page of the group, filtered by keyword in title or content
        Pager p = NotebookDao.pageNotes(request("group_id", "oa9", "keywords", "buy"), "10");
        // Only "buy milk" and "buy bread" contain the keyword, so "apples and pears" is left out
        // of the count.
        assertEquals(2, p.totalCount);
        assertEquals(16, p.extraArgs.length);

        // The test relies on index 1 of the paged values holding a note id.
        String id = (String) p.extraArgs[1];
        NotebookDao.updateNote(id, u, "buy cheese", "10.0.0.1", "oa9", "oa-cheese");
        String[] note = NotebookDao.getNote(u, id);
        // getNote returns the note's columns in table order, so content and reg_ip sit at 2 and 3
        // and the title at 6.
        assertEquals(Arrays.asList("buy cheese", "10.0.0.1"), Arrays.asList(note).subList(2, 4));
        assertEquals("oa-cheese", note[6]);

        // renaming the group's id takes its notes along
        NotebookDao.updateGroup("oa9", "oa8", u, "oa-group2", "000000");
        assertArrayEquals(new String[] { "oa8", u, "oa-group2", "000000" }, NotebookDao.getGroup("oa8", u));
        // All three notes follow the new group id, including the one just updated.
        assertEquals("3", NotebookDao.countNotes(u, "oa8"));
        assertEquals("0", NotebookDao.countNotes(u, "oa9"));

        NotebookDao.deleteNote(id, u);
        assertEquals("2", NotebookDao.countNotes(u, "oa8"));
        NotebookDao.deleteGroup("oa8", u);
        // A missing group gives an empty array rather than null.
        assertEquals(0, NotebookDao.getGroup("oa8", u).length);
    }

    @Test
    public void anotherUsersNoteIsNotTouched() throws Exception {
        // Group "01" is the id of the first default group seen above.
        NotebookDao.addNote("oa-other", "private", "", "01", "oa-private");
        String id = NotebookDao.listNotes("oa-other", "01", "0", "5")[0];
        NotebookDao.deleteNote(id, "admin");
        NotebookDao.updateNote(id, "admin", "changed", "", "01", "changed");
        // The other user's title is unchanged after the failed delete and update.
        assertEquals("oa-private", NotebookDao.getNote("oa-other", id)[6]);
        assertEquals(0, NotebookDao.getNote("admin", id).length);
    }
}
