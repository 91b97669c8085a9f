// Stand-in for the Getui push tag.
package com.igexin.sdk;

public class Tag {
}
