/*
 * Keeps a browser-like history of entries with an index to the current one, where -1 means the
 * root with nothing selected. Pushing drops the entries ahead of the current one, back and forward
 * move the index, and temporary placeholder entries are discarded once they are left or replaced.
 * canForward and canBack are bound to the index and the list size. Each index change reaches the
 * setOnIndexChanged callback as (old, new).
 */
package com.obdania.fontaine.controls;

import com.obdania.fontaine.entity.LabeledEntity;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.function.BiConsumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerPropertyBase;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class DirNavigation {

    private final ObservableList<Node> nodes;
    /**
     * Index of the current entry in nodes, or -1 at the root; it starts at -1 with an empty list.
     */
    private final CustomSimpleIntegerProperty pointer = new CustomSimpleIntegerProperty(-1);

    private final BooleanProperty canForward = new SimpleBooleanProperty(false);
    private final BooleanProperty canBack = new SimpleBooleanProperty(false);

    /**
     * Volatile so that reads from the pointer listener see the latest assignment; null means
     * nobody is notified.
     */
    private volatile BiConsumer<Integer, Integer> onIndexChanged;

    public DirNavigation() {
        nodes = FXCollections.observableList(new LinkedList<>());

        // True only while pointer < size - 1; with 3 entries that holds for indices -1, 0 and 1.
        canForward.bind(pointer.lessThan(Bindings.createIntegerBinding(nodes::size, nodes).add(-1)));
        canBack.bind(pointer.greaterThan(-1));

        pointer.addListener((observable, oldValue, newValue) -> {
            if (onIndexChanged != null) {
                onIndexChanged.accept(oldValue.intValue(), newValue.intValue());
            }
        });
    }

    public synchronized void setOnIndexChanged(BiConsumer<Integer, Integer> onIndexChanged) {
        // A second non-null callback is chained after the existing one with andThen, so both run
        // in registration order; passing null removes all callbacks.
        if (onIndexChanged != null && this.onIndexChanged != null) {
            this.onIndexChanged = this.onIndexChanged.andThen(onIndexChanged);
        } else {
            this.onIndexChanged = onIndexChanged;
        }
    }

    public synchronized void clearTemporary() {
        // At the root currentType() is null, which also returns here, so only a current TEMP entry
        // is removed.
        if (isCurrentNotTemporary())
            return;

        int curr = pointer.get();
        if (curr > -1) {
            Node n = nodes.get(curr);
            nodes.remove(n);
            // the bindings follow the pointer; the index listener is not told
            BiConsumer<Integer, Integer> onChanged = onIndexChanged;
            onIndexChanged = null;
            pointer.set(curr - 1);
            onIndexChanged = onChanged;
        }
    }

    public synchronized void pushTemporary(String name) {
        push(new TemporaryNode(name), NodeType.TEMP);
    }

    public synchronized void push(LabeledEntity data, NodeType type) {
        int tail = pointer.get() + 1;
        boolean force = false;
        // A temporary current entry is replaced rather than kept, so the new entry takes its slot.
        if (currentType() == NodeType.TEMP) {
            nodes.remove(currentIndex());
            // Example: with [A, T] at index 1, pushing D removes T, tail drops to 1, D is appended
            // and the index is set to 1 again.
            tail--;
            force = true;
        }

        int size = nodes.size();
        // Drops the forward history. Example: with [A, B, C] at index 0, pushing D clears B and C,
        // appends D and moves the index to 1, giving [A, D].
        if (tail < size)
            nodes.subList(tail, size).clear();

        nodes.add(new Node(data, type));
        pointer.set(tail);

        // The pointer value did not change, so the listener was not fired
        if (force && onIndexChanged != null)
            onIndexChanged.accept(tail, tail);
    }

    public synchronized void back() {
        int curr = pointer.get();
        if (curr > -1) {
            Node n = nodes.get(curr);
            // A temporary entry is removed when it is left, so forward can never return to it.
            if (n != null && n.type == NodeType.TEMP)
                nodes.remove(n);
            pointer.set(curr - 1);
        }
    }

    public synchronized void forward() {
        int curr = pointer.get();
        if (curr < nodes.size() - 1) {
            pointer.set(curr + 1);
        }
    }

    public synchronized void navTo(int index) {
        // Out-of-range indices are clamped: with 3 entries, navTo(7) lands on 2 and navTo(-4) on
        // the root.
        if (index < 0) {
            pointer.set(-1);
        } else if (index >= nodes.size()) {
            pointer.set(nodes.size() - 1);
        } else {
            pointer.set(index);
        }
    }

    public synchronized void reset() {
        // The index is reset before the list is cleared, so the callback gets (old, -1) while the
        // old entries are still readable.
        pointer.set(-1);
        nodes.clear();
    }

    public LabeledEntity indexData(int index) {
        // Negative indices give null; an index at or past the list size makes get throw
        // IndexOutOfBoundsException.
        if (index > -1) {
            Node n = nodes.get(index);
            if (n != null) {
                return n.data;
            }
        }

        return null;
    }

    public NodeType indexType(int index) {
        if (index > -1) {
            Node n = nodes.get(index);
            if (n != null) {
                return n.type;
            }
        }

        return null;
    }

    public LabeledEntity current() {
        return indexData(currentIndex());
    }

    public LabeledEntity getFirst(NodeType type) {
        // Scans from the oldest entry up to the current one and returns the earliest match,
        // ignoring entries ahead of the index; at the root it returns null.
        for (int i = 0; i <= currentIndex(); i++) {
            if (indexType(i) == type)
                return indexData(i);
        }

        return null;
    }

    public int currentIndex() {
        return pointer.get();
    }

    public NodeType currentType() {
        return indexType(currentIndex());
    }

    public boolean isRootCurrent() {
        return currentIndex() < 0;
    }

    public boolean isCurrentNotTemporary() {
        return currentType() != NodeType.TEMP;
    }

    public boolean isCanForward() {
        return canForward.get();
    }

    public ReadOnlyBooleanProperty canForwardProperty() {
        return canForward;
    }

    public boolean isCanBack() {
        return canBack.get();
    }

    public ReadOnlyBooleanProperty canBackProperty() {
        return canBack;
    }

    public enum NodeType {
        PROJECT,
        DIR,
        FILE,
        /**
         * Marks the placeholder entries made by pushTemporary, which push, back and clearTemporary
         * remove instead of keeping.
         */
        TEMP,
    }

    private static class Node {
        private final LabeledEntity data;
        private final NodeType type;

        public Node(LabeledEntity data, NodeType type) {
            this.data = data;
            this.type = type;
        }
    }

    /**
     * Integer property that can also be written without firing change events, through reflective
     * access to the value field declared in IntegerPropertyBase.
     */
    private static final class CustomSimpleIntegerProperty extends SimpleIntegerProperty {

        private static final Field valueField;

        static {
            try {
                valueField = IntegerPropertyBase.class.getDeclaredField("value");
                valueField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException("Unable to read def.", e);
            }
        }

        public CustomSimpleIntegerProperty() {
            super();
        }

        public CustomSimpleIntegerProperty(int initialValue) {
            super(initialValue);
        }

        // Writes the backing field directly so that no listeners or bindings are notified
        public void setSilent(int newValue) {
            try {
                valueField.set(this, newValue);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static final class TemporaryNode implements LabeledEntity {

        private final String name;

        private TemporaryNode(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String tooltip() {
            return name;
        }
    }
}
