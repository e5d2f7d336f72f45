/*
 * First-in first-out queue over singly linked cells: push appends at the tail, and pop takes from
 * the head, returning null when empty.
 */
package app.util;

public final class Queue {
    private Node head = null, tail = null;
    private int count = 0;
    
    public final boolean isEmpty() {
        if (this.count == 0) {
            return true;
        }
        return false;
    }
    
    public final void push(Object obj) {
        Node node = new Node();
        node.value = obj;
        node.next = null;
        
        // tail is set only from the second node on; with one node, the new node is linked straight
        // from head.
        if (this.count == 0) {
            this.head = node;
        } else if (this.count == 1) {
            this.tail = node;
            this.head.next = this.tail;
        } else {
            this.tail.next = node;
            this.tail = node;
        }
        this.count++;
    }
    
    public final Object pop() {
        if (this.count == 0) {
            return null;
        }
        Object obj = this.head.value;
        this.head = this.head.next;
        this.count--;
        return obj;
    }
}
