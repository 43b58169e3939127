package com.google.firebase.auth;

/**
 * Stand-in for the sign-in service's result type (what a sign-in task carries); the app only names
 * it as the task's type.
 */
public interface AuthResult {
}
