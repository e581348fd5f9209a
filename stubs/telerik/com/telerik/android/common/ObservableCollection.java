// Stand-in for Telerik UI for Android (com.telerik.android.common.ObservableCollection); not the real library.
package com.telerik.android.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list that tells its listeners after each change made through its own methods (changes
 * through iterators or sub lists are not reported). A chart series listens to the list it shows,
 * so added values appear in the chart.
 */
public class ObservableCollection<E> extends ArrayList<E> {

    public interface ChangeListener {
        void onCollectionChanged();
    }

    private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    public void addChangeListener(ChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    private void changed() {
        for (ChangeListener listener : new ArrayList<ChangeListener>(listeners)) {
            listener.onCollectionChanged();
        }
    }

    @Override
    public boolean add(E element) {
        super.add(element);
        changed();
        return true;
    }

    @Override
    public void add(int index, E element) {
        super.add(index, element);
        changed();
    }

    @Override
    public boolean addAll(Collection<? extends E> elements) {
        boolean result = super.addAll(elements);
        changed();
        return result;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> elements) {
        boolean result = super.addAll(index, elements);
        changed();
        return result;
    }

    @Override
    public E set(int index, E element) {
        E old = super.set(index, element);
        changed();
        return old;
    }

    @Override
    public E remove(int index) {
        E old = super.remove(index);
        changed();
        return old;
    }

    @Override
    public boolean remove(Object element) {
        boolean result = super.remove(element);
        changed();
        return result;
    }

    @Override
    public boolean removeAll(Collection<?> elements) {
        boolean result = super.removeAll(elements);
        changed();
        return result;
    }

    @Override
    public boolean retainAll(Collection<?> elements) {
        boolean result = super.retainAll(elements);
        changed();
        return result;
    }

    @Override
    public void clear() {
        super.clear();
        changed();
    }
}
