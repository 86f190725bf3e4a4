/*
 * Listener that receives copy progress as a total count and a current count.
 */
package com.veltenix.esport;

public interface CopyFileInterface {
    void callback(int totalCount, int curCount);
}
