// Stand-in for HappyBubble's Auto (com.xujiaji.happybubble), which no registry serves: the sides
// among which a BubbleDialog may move when its side has no room.
package com.xujiaji.happybubble;

public enum Auto {
    AROUND, UP_AND_DOWN, LEFT_AND_RIGHT
}
