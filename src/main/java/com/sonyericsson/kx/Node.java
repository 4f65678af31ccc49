package com.sonyericsson.kx;

import java.util.Vector;

/**
 * A tree node with a parent link, a sibling link and a list of frames, plus its geometry.
 */
public abstract class Node {
  Node parent = null;
  Node next = null;
  Vector frames = null;
  int x;
  int y;
  int width;
  int height;
  int imageWidth;
  int imageHeight;
  
}
