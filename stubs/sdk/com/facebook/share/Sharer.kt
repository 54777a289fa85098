// Stand-in for the Facebook SDK's share result (sign-in and share, not rebuilt).
package com.facebook.share

interface Sharer {
    class Result(val postId: String?)
}
