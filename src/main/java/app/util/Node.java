/*
 * Linked-list cell for Queue: one value and the next cell.
 */
package app.util;

final class Node {
    Object value;
    Node next;
    
    Node(){
        
    }
}
