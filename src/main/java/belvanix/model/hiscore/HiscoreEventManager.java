/*
 * Detects which notable change happened between two hiscore snapshots by trying a fixed, ordered
 * list of events. The constructor builds eleven anonymous HiscoreEvent subclasses, each with its
 * own matches test over an old and a new table and several script messages. compareModels returns
 * the first event whose test passes, so list order sets the priority; for example, a change of
 * leader always wins over a score rise. A matching event also keeps the persons involved, and its
 * messages read them afterwards. compareXMLs is the entry point for raw XML strings.
 */
package belvanix.model.hiscore;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class HiscoreEventManager
{
    /**
     * Tried in insertion order and the first match wins, so moving an entry changes which message
     * is chosen when several changes occur at once.
     */
    private List<HiscoreEvent> events = new ArrayList<>();

    public HiscoreEventManager() {
        HiscoreEvent event;

        // Matches when the names at index 0 are both non-empty and differ; person is the new
        // holder of that position and otherperson the previous one. With old leader Ann and new
        // leader Bob, person is Bob with his new rank and score, and otherperson is Ann with her
        // old ones.
        event = new HiscoreEvent("NEW_LEADER", "OUTSTANDING") {
            @Override
            public boolean matches(HiscoreTable oldHiscore, HiscoreTable newHiscore) {
                String oldName = oldHiscore.getName(0);
                String newName = newHiscore.getName(0);

                if(StringUtils.isEmpty(oldName) || StringUtils.isEmpty(newName)) {
                    return false;
                }

                if(!oldName.equals(newName)) {
                    person = new HiscorePerson(newHiscore.getRank(0), newHiscore.getScore(0), newName);
                    otherperson = new HiscorePersonOther(oldHiscore.getRank(0), oldHiscore.getScore(0), oldName);
                    return true;
                }
                return false;
            }
        };
        // Messages are script expressions rather than plain text: literals sit in single quotes,
        // parts are joined with +, and person.* and otherperson.* refer to the persons stored by
        // matches.
        event.add("person.name+' is the new Leader!'");        
        event.add("'We have a new Leader! Well done, '+person.name+'!'");
        event.add("person.name+' is taking the lead!'");            
        event.add("'Bow to '+person.name+', the new Leader with '+person.score+' points!'");
        events.add(event);

        // Applies only when each table's getNames holds exactly one name and it is the same name;
        // it then compares the scores of entry 0 and matches when the new score is higher, while a
        // null or unparsable score means no match.
        event = new HiscoreEvent("BETTER_TOPSCORE_ALL_RANKS", "OUTSTANDING") {
            @Override
            public boolean matches(HiscoreTable oldHiscore, HiscoreTable newHiscore) {
                Collection<String> oldNames = oldHiscore.getNames();
                Collection<String> newNames = newHiscore.getNames();

                if(oldNames.size()==1 && newNames.size()==1) {
                    if(oldNames.iterator().next().equals(newNames.iterator().next())) {
                        HiscoreEntry newEntry = newHiscore.get(0);
                        HiscoreEntry oldEntry = oldHiscore.get(0);

                        BigInteger newScore = newEntry.getScore();
                        BigInteger oldScore = oldEntry.getScore();

                        if (newScore != null && oldScore != null && newScore.compareTo(oldScore) > 0) {
                            person = new HiscorePerson(newEntry.getRank(), newEntry.getScore(), newEntry.getName());
                            otherperson = new HiscorePersonOther(oldEntry.getRank(), oldEntry.getScore(), oldEntry.getName());
                            return true;
                        }
                    }
                }

                return false;
            }
        };
        event.add("person.name+' has again securized the top score of the hiscores table...'");
        event.add("'The Leader, '+person.name+' has improved top score!'");
        // otherperson holds the old top entry, so this expression subtracts the old top score from
        // the new one.
        event.add("person.name+' has improved top score by '+(person.score - otherperson.score)+' point(s)!'");
        event.add("'It will be more and more difficult for a new challenger to be in the hiscores...'");
        events.add(event);

        // Same single-name condition, but it walks the positions present in both tables and
        // matches at the first index where the new score is higher than the old one; person and
        // otherperson are the entries at that index. Positions beyond the old table's size are
        // skipped.
        event = new HiscoreEvent("BETTER_SCORE_ALL_RANKS", "VERYGOOD") {
            @Override
            public boolean matches(HiscoreTable oldHiscore, HiscoreTable newHiscore) {
                Collection<String> oldNames = oldHiscore.getNames();
                Collection<String> newNames = newHiscore.getNames();

                if(oldNames.size()==1 && newNames.size()==1) {
                    if (oldNames.iterator().next().equals(newNames.iterator().next())) {

                        for(int i=0; i<newHiscore.size(); i++) {
                            HiscoreEntry newEntry = newHiscore.get(i);

                            if(i < oldHiscore.size()) {
                                HiscoreEntry oldEntry = oldHiscore.get(i);

                                BigInteger newScore = newEntry.getScore();
                                BigInteger oldScore = oldEntry.getScore();

                                if (newScore != null && oldScore != null && newScore.compareTo(oldScore) > 0) {
                                    person = new HiscorePerson(newEntry.getRank(), newEntry.getScore(), newEntry.getName());
                                    otherperson = new HiscorePersonOther(oldEntry.getRank(), oldEntry.getScore(), oldEntry.getName());
                                    return true;
                                }
                            }
                        }
                    }
                }

                return false;
            }
        };
        event.add("person.name+' has again securized the hiscores table...'");
        event.add("'The Leader, '+person.name+' has improved score at rank '+person.rank+'!'");
        event.add("person.name+' has improved score at rank '+person.rank+' by '+(person.score - otherperson.score)+' point(s)!'");
        event.add("'It will be more and more difficult for a new challenger to be in the hiscores...'");
        events.add(event);

        // Scans names in the new table and matches on the first whose best rank number is smaller
        // (better) than before. Names without a best rank in either table are skipped. The loop is followed
        // by the same position-0 name check as the leader event.
        event = new HiscoreEvent("BETTER_RANK", "VERYGOOD") {
            @Override
            public boolean matches(HiscoreTable oldHiscore, HiscoreTable newHiscore) {
                Collection<String> names = newHiscore.getNames();

                for(String name : names) {
                    Integer oldRank = oldHiscore.getBestRank(name);
                    if(oldRank==null) {
                        continue;
                    }

                    Integer newRank = newHiscore.getBestRank(name);
                    if(newRank==null) {
                        continue;
                    }

                    // A smaller number is a better rank: best rank 4 becoming 2 matches, with
                    // person at rank 2 with the new best score and otherperson at rank 4 with the
                    // old best score.
                    if (newRank < oldRank) {
                        person = new HiscorePerson(newRank, newHiscore.getBestScore(name), name );
                        otherperson = new HiscorePersonOther(oldRank, oldHiscore.getBestScore(name), name);
                        return true;
                    }
                }

                String oldName = oldHiscore.getName(0);
                String newName = newHiscore.getName(0);

                if(StringUtils.isEmpty(oldName) || StringUtils.isEmpty(newName)) {
                    return false;
                }

                if(!oldName.equals(newName)) {
                    person = new HiscorePerson(newHiscore.getRank(0), newHiscore.getScore(0), newName);
                    otherperson = new HiscorePersonOther(oldHiscore.getRank(0), oldHiscore.getScore(0), oldName);
                    return true;
                }

                return false;
            }
        };
        event.add("person.name+' has a higher Rank!'");
        event.add("person.name+' jumps from rank '+otherperson.rank+' to '+person.rank+'!'");
        event.add("'Rank improved for '+(otherperson.rank - person.rank)+' place(s) for '+person.name+'!'");
        event.add("person.name+' has improved his rank, reaching the '+person.rank+' place!'");
        events.add(event);

        // Matches when the name at index 0 is unchanged and the score at that position has risen;
        // both persons carry that same name, with the new and the old rank and score respectively.
        event = new HiscoreEvent("BETTER_SCORE_1", "OUTSTANDING") {
            @Override
            public boolean matches(HiscoreTable oldHiscore, HiscoreTable newHiscore) {
                String oldName = oldHiscore.getName(0);
                String newName = newHiscore.getName(0);

                if(StringUtils.isEmpty(oldName) || StringUtils.isEmpty(newName)) {
                    return false;
                }

                if(oldName.equals(newName)) {
                    BigInteger oldScore = oldHiscore.getScore(0);
                    BigInteger newScore = newHiscore.getScore(0);

                    if(oldScore != null && newScore != null && newScore.compareTo(oldScore) > 0) {
                        person = new HiscorePerson(newHiscore.getRank(0), newHiscore.getScore(0), newName );
                        otherperson = new HiscorePersonOther(oldHiscore.getRank(0), oldHiscore.getScore(0), newName);
                        return true;
                    }
                }
                return false;
            }
        };
        event.add("'Leader '+person.name+' has a higher hiscore!'");
        event.add("'Leader '+person.name+' securizes the hiscore!'");
        event.add("'Leader '+person.name+' jumps from score '+otherperson.score+' to '+person.score+'!'");
        event.add("'Score improved for '+(person.score - otherperson.score)+' point(s) for the Leader '+person.name+'!'");
        event.add("person.name+' has improved again the top score, reaching '+person.score+'!'");
        events.add(event);

        // Walks the new table's names and matches the first name whose best score has risen. Names
        // whose best score is null in either table are skipped. Example: Ann's best going from
        // 1200 to 1500 gives person with 1500 and Ann's new best rank, and otherperson with 1200
        // and her old best rank.
        event = new HiscoreEvent("BETTER_SCORE", "GOOD") {
            @Override
            public boolean matches(HiscoreTable oldHiscore, HiscoreTable newHiscore) {
                Collection<String> names = newHiscore.getNames();

                for(String name : names) {
                    BigInteger oldScore = oldHiscore.getBestScore(name);
                    if(oldScore==null) {
                        continue;
                    }

                    BigInteger newScore = newHiscore.getBestScore(name);
                    if(newScore==null) {
                        continue;
                    }

                    if (newScore.compareTo(oldScore) > 0) {
                        person = new HiscorePerson(newHiscore.getBestRank(name), newScore, name);
                        otherperson = new HiscorePersonOther(oldHiscore.getBestRank(name), oldScore, name);
                        return true;
                    }
                }

                return false;
            }
        };
        event.add("person.name+' has a higher Score!'");
        event.add("person.name+' jumps from score '+otherperson.score+' to '+person.score+'!'");
        event.add("'Score improved for '+(person.score - otherperson.score)+' point(s) for '+person.name+'!'");
        event.add("person.name+' has improved again his top score, reaching '+person.score+'!'");
        events.add(event);

        // Matches when the old table had more than one name and the new one has exactly one.
        // person is the remaining name with no rank or score, and otherperson's name lists every
        // old name missing from the new table, joined with ', ', for example 'Bob, Carl'.
        event = new HiscoreEvent("ALL_RANKS", "OUTSTANDING") {
            @Override
            public boolean matches(HiscoreTable oldHiscore, HiscoreTable newHiscore) {
                Collection<String> oldNames = oldHiscore.getNames();
                Collection<String> newNames = newHiscore.getNames();

                if(oldNames.size()>1 && newNames.size()==1) {
                    List<String> outNames = new ArrayList<>();

                    for(String oldName : oldNames) {
                        if(!newNames.contains(oldName)) {
                            outNames.add(oldName);
                        }
                    }

                    person = new HiscorePerson(null, null, newNames.iterator().next());
                    otherperson = new HiscorePersonOther(null, null, String.join(", ", outNames));
                    return true;
                }
                return false;
            }
        };
        event.add("person.name+' is now monopolising the complete highscores table!'");
        event.add("person.name+' has kicked out his last challenger(s)'+otherperson.name+' from the hiscores!'");
        event.add("'Hello?! Anybody to challenge '+person.name+' to take at least one place in the hiscores??!'");
        events.add(event);

        // Matches on the first old name absent from the new table; person carries only that name,
        // while otherperson keeps its old best rank and best score. ALL_RANKS runs earlier and
        // always matches when only one name remains, so that case is reported there instead.
        event = new HiscoreEvent("PLAYER_OUT", "BAD") {
            @Override
            public boolean matches(HiscoreTable oldHiscore, HiscoreTable newHiscore) {
                Collection<String> oldNames = oldHiscore.getNames();
                Collection<String> newNames = newHiscore.getNames();

                for(String oldName : oldNames) {
                    if(!newNames.contains(oldName)) {
                        person = new HiscorePerson(null, null, oldName);
                        otherperson = new HiscorePersonOther(oldHiscore.getBestRank(oldName), oldHiscore.getBestScore(oldName), oldName);
                        return true;
                    }
                }

                return false;
            }
        };
        event.add("person.name+' has been kicked out of the hiscores!'");
        event.add("'Bye bye, '+person.name+'! Hope to see you soon?'");
        event.add("person.name+', where are you in the hiscores? nowhere? tsss tsss tsss...'");
        events.add(event);

        // Matches on the first name absent from the old table whose best rank in the new table is
        // 1. otherperson is set to null, so these messages use only person. This event comes
        // before NEW_PLAYER, so a newcomer at rank 1 gets these messages.
        event = new HiscoreEvent("NEW_PLAYER_1", "GOOD") {
            @Override
            public boolean matches(HiscoreTable oldHiscore, HiscoreTable newHiscore) {
                Collection<String> oldNames = oldHiscore.getNames();
                Collection<String> newNames = newHiscore.getNames();

                for(String newName : newNames) {
                    if(!oldNames.contains(newName)) {
                        if(newHiscore.getBestRank(newName)==1) {
                            person = new HiscorePerson(1, newHiscore.getBestScore(newName), newName);
                            otherperson = null;
                            return true;
                        }
                    }
                }

                return false;
            }
        };
        event.add("person.name+' is now part of the hiscores as te Leader!'");
        event.add("'A new challenger is coming, directly at the top position: welcome '+person.name+'!'");
        event.add("'Welcome to '+person.name+', our new Leader!'");
        events.add(event);

        // Matches on the first name absent from the old table, whatever its rank; person gets that
        // name's best rank and score in the new table, and otherperson is null.
        event = new HiscoreEvent("NEW_PLAYER", "GOOD") {
            @Override
            public boolean matches(HiscoreTable oldHiscore, HiscoreTable newHiscore) {
                Collection<String> oldNames = oldHiscore.getNames();
                Collection<String> newNames = newHiscore.getNames();

                for(String newName : newNames) {
                    if(!oldNames.contains(newName)) {
                        person = new HiscorePerson(newHiscore.getBestRank(newName), newHiscore.getBestScore(newName), newName);
                        otherperson = null;
                        return true;
                    }
                }

                return false;
            }
        };
        event.add("person.name+' is now part of the hiscores at rank '+person.rank+'!'");
        event.add("'A new challenger is coming: welcome '+person.name+'!'");
        event.add("'Welcome to '+person.name+'!'");
        events.add(event);

        // Matches a name present in both tables whose best rank number has grown (a worse rank);
        // both ranks must be known.
        event = new HiscoreEvent("LOWER_RANK", "BAD") {
            @Override
            public boolean matches(HiscoreTable oldHiscore, HiscoreTable newHiscore) {
                Collection<String> oldNames = oldHiscore.getNames();
                Collection<String> newNames = newHiscore.getNames();

                for(String newName : newNames) {
                    if(oldNames.contains(newName)) {
                        Integer oldRank = oldHiscore.getBestRank(newName);
                        Integer newRank = newHiscore.getBestRank(newName);

                        if(oldRank!=null && newRank!=null && newRank > oldRank) {
                            person = new HiscorePerson(newRank, newHiscore.getBestScore(newName), newName);
                            otherperson = new HiscorePersonOther(oldRank, oldHiscore.getBestScore(newName), newName);
                            return true;
                        }
                    }
                }

                return false;
            }
        };
        // person.rank is the new, larger rank number and otherperson.rank the old one, for example
        // 5 and 2.
        event.add("person.name+' has lost '+(person.rank-otherperson.rank)+' place(s) in the hiscores...'");
        events.add(event);        
    }

    /**
     * Parses both XML strings into table sets and tries every event on them; returns null when no
     * event matches.
     */
    public HiscoreEvent compareXMLs(String oldHiscore, String newHiscore) {
        return compareModels(new HiscoreTables(oldHiscore), new HiscoreTables(newHiscore));
    }

    /**
     * Goes through HiscoreEvent.matches for table sets, which compares only the first table of
     * each set.
     */
    public HiscoreEvent compareModels(HiscoreTables oldHiscore, HiscoreTables newHiscore) {
        for(HiscoreEvent event : events) {
            if(event.matches(oldHiscore, newHiscore)) {
                return event;
            }
        }
        return null;
    }

    /**
     * The same first-match search on single tables; returns null when no event matches.
     */
    public HiscoreEvent compareModels(HiscoreTable oldHiscore, HiscoreTable newHiscore) {
        for(HiscoreEvent event : events) {
            if(event.matches(oldHiscore, newHiscore)) {
                return event;
            }
        }
        return null;
    }
}
