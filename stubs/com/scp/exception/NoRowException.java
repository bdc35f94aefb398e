/* Stand-in for the com.scp library, which no registry serves. */
package com.scp.exception;

public class NoRowException extends RuntimeException {
}
