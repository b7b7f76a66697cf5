/*
 * Gathers everyone who committed, authored or tagged within the last daysPeriod days of a local
 * Git repository, keyed by email address with the set of matching timestamps for each.
 * tryGetRecentCommitters fixes the cutoff once, then feeds identities from commits reachable from
 * every ref and from annotated tags into one shared consumer that fills the map. Identities
 * without an email are skipped, and any failure surfaces as a GitException.
 */
package com.telralix.nexus.git.utils.repository;

import com.telralix.nexus.git.utils.api.GitException;
import com.telralix.nexus.git.utils.common.BaseJGitFinder;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;

public class JGitRecentCommitterFinder extends BaseJGitFinder {

    private final Logger log;
    private String repositoryPath;
    /**
     * Window length in days counted back from the call time; 0 puts the cutoff at the moment of
     * the call.
     */
    private final int daysPeriod;

    public JGitRecentCommitterFinder(String repositoryPath, int daysPeriod) {
        this(repositoryPath, daysPeriod, null);
    }

    public JGitRecentCommitterFinder(int daysPeriod) {
        this(null, daysPeriod, null);
    }

    // package private
    JGitRecentCommitterFinder(String repositoryPath, int daysPeriod, Logger log) {
        this.repositoryPath = repositoryPath;
        this.daysPeriod = daysPeriod;
        this.log = Optional.ofNullable(log).orElseGet(() -> LoggerFactory.getLogger(JGitRecentCommitterFinder.class));
    }

    public Map<String, Collection<Instant>> tryGetRecentCommitters() throws GitException {
        Map<String, Collection<Instant>> recentCommittersMap = new HashMap<>();
        // Computed once so commits and tags share the same cutoff, e.g. daysPeriod 30 keeps
        // anything timed strictly after now minus 30 days.
        Instant periodAgo = Instant.now().minus(daysPeriod, ChronoUnit.DAYS);

        Consumer<PersonIdent> addToCommittersMap = personIdent -> {
            String email = personIdent.getEmailAddress();
            if (StringUtils.isNotBlank(email)) {
                Instant timestamp = personIdent.getWhen().toInstant();
                // A HashSet per email collapses repeated identical timestamps, such as one person
                // as both author and committer of a commit at the same moment.
                recentCommittersMap.computeIfAbsent(email, k -> new HashSet<>()).add(timestamp);
            } else {
                log.debug("Found PersonIdent with a missing email: {}", personIdent);
            }
        };

        try (Repository repository = getJGitRepository(repositoryPath)) {
            Git git = new Git(repository);
            forCommitAuthorsAndCommitters(git, periodAgo, addToCommittersMap);
            forTaggers(repository, periodAgo, addToCommittersMap);
        } catch (Exception e) {
            // Failures from opening the repository and GitExceptions from the helpers are both
            // wrapped here, so no partly filled map is returned.
            throw new GitException("Failed to get all committers, authors, and/or taggers", e);
        }

        return recentCommittersMap;
    }

    void forCommitAuthorsAndCommitters(Git git, Instant since, Consumer<PersonIdent> personIdentConsumer) throws GitException {
        try {
            // The revision filter selects commits by commit time, which is why the committer is
            // always accepted below while the author is checked on its own time.
            LogCommand command = git.log()
                .all() //consider commits reachable from all refs
                .setRevFilter(CommitTimeRevFilter.after(Date.from(since)));

            for (RevCommit commit : command.call()) {
                //some OSGI runtimes fail to load the JGit classes used here, so we must catch
                //NoClassDefFoundError
                PersonIdent author = commit.getAuthorIdent();
                PersonIdent committer = commit.getCommitterIdent();

                personIdentConsumer.accept(committer);
                // Author time can precede commit time: with daysPeriod 30, a commit authored 40
                // days ago but committed 10 days ago adds only the committer.
                if (isAfter(author, since)) {
                    personIdentConsumer.accept(author);
                }
            }
        } catch (Exception e) {
            throw new GitException("An error occurred while processing commits", e);
        } catch (NoClassDefFoundError e) {
            log.debug("Unable to load committers due to error possibly related to jgit running os OSGI runtime.");
            throw new GitException("An error occurred while processing commits", e);
        }
    }

    private void forTaggers(Repository repo, Instant since, Consumer<PersonIdent> personIdentConsumer) throws GitException {
        try (RevWalk revWalk = new RevWalk(repo)) {
            Git git = new Git(repo);
            Collection<Ref> refs = git.tagList().call();

            RefDatabase refDatabase = repo.getRefDatabase();
            for (Ref ref : refs) {
                Ref peeledRef = refDatabase.peel(ref);
                // Only annotated tags have a peeled object id; lightweight tags carry no tagger
                // and are passed over.
                if (peeledRef.getPeeledObjectId() != null) {
                    RevTag tag = revWalk.parseTag(peeledRef.getObjectId());
                    PersonIdent tagger = tag.getTaggerIdent();
                    if (isAfter(tagger, since)) {
                        personIdentConsumer.accept(tagger);
                    }
                }
            }
        } catch (Exception e) {
            throw new GitException ("An error occurred while processing taggers", e);
        }
    }

    private boolean isAfter(PersonIdent ident, Instant timeToBeAfter) {
        // Strictly after, so an identity timed exactly at the cutoff is excluded.
        return ident.getWhen().toInstant().isAfter(timeToBeAfter);
    }
}
