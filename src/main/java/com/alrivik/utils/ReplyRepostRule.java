/*
 * Decides whether an unanswered reply is posted again, with a growing wait and at most three
 * attempts, and when a kept response is past its 30-second retention.
 */
package com.alrivik.utils;

final class ReplyRepostRule {

  static final long REPOST_BACKOFF_MS = 3000L;
  static final int MAX_POST_ATTEMPTS = 3;
  static final long RESPONSE_RETENTION_MS = 30_000L;

  private ReplyRepostRule() { }

  static boolean isExpired(long elapsedMs) {
    return elapsedMs > RESPONSE_RETENTION_MS;
  }

  static boolean shouldRepost(boolean responded, int postAttemptCount, long elapsedMs) {
    if (responded || postAttemptCount >= MAX_POST_ATTEMPTS) {
      return false;
    }
    // The wait before each further repost doubles with every attempt.
    return postAttemptCount == 0 || elapsedMs >= (REPOST_BACKOFF_MS << (postAttemptCount - 1));
  }
}
