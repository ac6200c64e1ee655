package com.evsanor.pressreader.android.core.votes;

/**
 * The votes on one article: the user's own vote (1 up, -1 down, 0 none) and the counts of up and
 * down votes.
 */
public final class ArticleVotes {
    public final String articleId;
    /**
     * The fields are public and mutable; nothing here keeps myVote and the counts consistent.
     */
    public int myVote;
    public int upVotes;
    public int downVotes;

    public ArticleVotes(String articleId, int myVote, int upVotes, int downVotes) {
        this.articleId = articleId;
        this.myVote = myVote;
        this.upVotes = upVotes;
        this.downVotes = downVotes;
    }
}
