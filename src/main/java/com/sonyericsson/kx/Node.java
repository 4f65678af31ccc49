package com.sonyericsson.kx;

import java.util.Vector;

/**
 * A tree node with a parent link, a sibling link and a child list, plus its geometry.
 */
public abstract class Node {
  Node parent = null;
  Node next = null;
  Vector children = null;
  int x;
  int y;
  int width;
  int height;
  int padding;
  int spacing;
  
}
