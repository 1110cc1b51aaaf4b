/*
 * Holds a friend's allotments in one sorted list, plus an index of their operations grouped by
 * date key, and keeps the two in step on add, remove, date change and clear. sort orders the
 * allotments ascending whatever the app's sort direction, then sorts the date groups and the
 * operations within each group.
 */
package com.vellavel.abcbacore.business;

import com.vellavel.abcbacore.AppAbcba;
import com.vellavel.containers.SortedList;
import com.vellavel.containers.SortedMap;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FriendAllotments
{
    private List<Allotment> _allotments = new SortedList<>();
    /**
     * Maps a date key to the group of operations falling on that date.
     */
    private SortedMap<String, DateOperations> _operationsByDate = new SortedMap<>();

    public List<Allotment> getList()
    {
        return _allotments;
    }

    public List<DateOperations> getListByDate()
    {
        return _operationsByDate.list();
    }

    public Iterator<Allotment> iterator()
    {
        return _allotments.iterator();
    }

    /**
     * Forces ascending order while sorting the allotments, then restores the previous direction
     * for the rest of the app.
     */
    public void sort()
    {
        // Sort allotments
        boolean prevDirection = AppAbcba.isSortAscending();
        AppAbcba.setTemporarySortAscending(true);

        Collections.sort(_allotments);

        AppAbcba.setTemporarySortAscending(prevDirection);

        // Sort dates
        SortedMap<String, DateOperations> list = _operationsByDate;
        if (list != null)
        {
            list.sort();

            // Sort operations inside dates
            for (Iterator<DateOperations> iterator = list.iterator(); iterator.hasNext();)
            {
                DateOperations dateOps = iterator.next();
                Collections.sort(dateOps._operations);
            }
        }
    }

    /**
     * A date group is created with the first operation on that date.
     */
    public void add(Allotment allotment)
    {
        _allotments.add(allotment);

        if (_operationsByDate != null)
        {
            String key = allotment.getOperation().getDateKey();
            DateOperations dateOperations = _operationsByDate.get(key);

            if (dateOperations == null)
            {
                dateOperations = new DateOperations(allotment.getOperation().getDate());
                _operationsByDate.put(key, dateOperations);
            }

            dateOperations._operations.add(allotment.getOperation());
        }
    }

    /**
     * The group is removed once its last operation goes, so no empty dates remain.
     */
    public void remove(Allotment allotment)
    {
        _allotments.remove(allotment);

        if (_operationsByDate != null)
        {
            String key = allotment.getOperation().getDateKey();
            DateOperations dateOperations = _operationsByDate.get(key);

            if (dateOperations != null)
            {
                dateOperations._operations.remove(allotment.getOperation());

                if (dateOperations._operations.isEmpty())
                    _operationsByDate.remove(key);
            }
        }
    }

    /**
     * Requires a group under prevDatekey. A new group is built from the key string, whereas add
     * builds it from the operation's date.
     */
    public void changeDate(Operation operation, String prevDatekey, String datekey)
    {
        if (_operationsByDate != null)
        {
            DateOperations dateOperations = _operationsByDate.get(prevDatekey);
            dateOperations._operations.remove(operation);
            if (dateOperations._operations.isEmpty())
                _operationsByDate.remove(prevDatekey);

            dateOperations = _operationsByDate.get(datekey);
            if (dateOperations == null)
            {
                dateOperations = new DateOperations(datekey);
                _operationsByDate.put(datekey, dateOperations);
            }

            dateOperations._operations.add(operation);
        }
    }

    /**
     * Empties both the allotment list and the date index, so they stay consistent.
     */
    public void clear()
    {
        _allotments.clear();

        if (_operationsByDate != null)
            _operationsByDate.clear();
    }
}
