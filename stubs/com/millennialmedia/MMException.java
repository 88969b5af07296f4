// Stand-in for the Millennial Media SDK's MMException.
package com.millennialmedia;

public class MMException extends Exception {
}
