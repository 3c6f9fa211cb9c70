/*
 * Collects Comparator implementations for sorting albums, photos and users, grouped in nested
 * static classes by the type they order. ComparatorEx adds a three-argument compare whose extra
 * filter object can change the order. The album sorters move items whose name exactly equals a
 * String filter to the front, then fall back to their plain two-argument order. The photo sorters
 * reject the filter form and the user sorter ignores it. Every two-argument form returns 0 when
 * either side is null.
 */
package com.jalmevia.photography.data;

import java.util.Comparator;

public class SortUtil {

    /**
     * Extends Comparator with a filtered compare. Callers choose which form to use, and only the
     * album sorters give the filter a meaning.
     */
    public interface ComparatorEx<T> extends Comparator<T> {
        public int compare(T obj1, T obj2, Object filter);
    }

    public static class SortAlbum {

        public static class SortAlbumByAlphabetical implements ComparatorEx<Album> {

            @Override
            public int compare(Album obj1, Album obj2) {
                // A null album, or a null name on either, compares as equal.
                if (obj1 == null || obj2 == null || obj1.getName() == null || obj2.getName() == null) {
                    return 0;
                }
                return obj1.getName().compareToIgnoreCase(obj2.getName());
            }

            /**
             * An album whose name equals the filter wins, using a case-sensitive match unlike the
             * alphabetical order. A null or non-String filter, or a null album, falls back to the
             * plain order. Example: filter Camera puts album Camera before Beach, though Beach
             * comes first alphabetically. If both albums match or neither does,
             * compareToIgnoreCase decides.
             */
            @Override
            public int compare(Album obj1, Album obj2, Object filter) {
                if (filter == null || !(filter instanceof String) || obj1 == null || obj2 == null) {
                    return compare(obj1, obj2);
                } else {
                    String filterTitle = (String) filter;
                    String obj1Name = obj1.getName();
                    String obj2Name = obj2.getName();
                    boolean obj1Match = obj1Name != null ? obj1Name.equals(filterTitle) : false;
                    boolean obj2Match = obj2Name != null ? obj2Name.equals(filterTitle) : false;
                    if (obj1Match && !obj2Match) {
                        return -1;
                    }
                    if (!obj1Match && obj2Match) {
                        return 1;
                    }
                    return compare(obj1, obj2);
                }
            }

        }

        /**
         * The larger getModifiedTime sorts first. For modified times 300 and 100, (300, 100)
         * returns -1, which places the 300 album ahead.
         */
        public static class SortAlbumByLatestFirst implements ComparatorEx<Album> {

            @Override
            public int compare(Album obj1, Album obj2) {
                if (obj1 == null || obj2 == null) {
                    return 0;
                }
                if (obj2.getModifiedTime() > obj1.getModifiedTime()) {
                    return 1;
                } else if (obj2.getModifiedTime() < obj1.getModifiedTime()) {
                    return -1;
                } else {
                    return 0;
                }
            }

            /**
             * Same filter rule as the alphabetical sorter. The newest modified time decides
             * between two matching or two non-matching albums.
             */
            @Override
            public int compare(Album obj1, Album obj2, Object filter) {
                if (filter == null || !(filter instanceof String)) {
                    return compare(obj1, obj2);
                } else {
                    String filterTitle = (String) filter;
                    String obj1Name = obj1.getName();
                    String obj2Name = obj2.getName();
                    boolean obj1Match = obj1Name != null ? obj1Name.equals(filterTitle) : false;
                    boolean obj2Match = obj2Name != null ? obj2Name.equals(filterTitle) : false;
                    if (obj1Match && !obj2Match) {
                        return -1;
                    }
                    if (!obj1Match && obj2Match) {
                        return 1;
                    }
                    return compare(obj1, obj2);
                }
            }

        }

        /**
         * Reverse of SortAlbumByLatestFirst: the smaller modified time comes first, so (100, 300)
         * returns -1.
         */
        public static class SortAlbumByOldestFirst implements ComparatorEx<Album> {

            @Override
            public int compare(Album obj1, Album obj2) {
                if (obj1 == null || obj2 == null) {
                    return 0;
                }
                if (obj2.getModifiedTime() > obj1.getModifiedTime()) {
                    return -1;
                } else if (obj2.getModifiedTime() < obj1.getModifiedTime()) {
                    return 1;
                } else {
                    return 0;
                }
            }

            @Override
            public int compare(Album obj1, Album obj2, Object filter) {
                if (filter == null || !(filter instanceof String)) {
                    return compare(obj1, obj2);
                } else {
                    String filterTitle = (String) filter;
                    String obj1Name = obj1.getName();
                    String obj2Name = obj2.getName();
                    boolean obj1Match = obj1Name != null ? obj1Name.equals(filterTitle) : false;
                    boolean obj2Match = obj2Name != null ? obj2Name.equals(filterTitle) : false;
                    if (obj1Match && !obj2Match) {
                        return -1;
                    }
                    if (!obj1Match && obj2Match) {
                        return 1;
                    }
                    return compare(obj1, obj2);
                }
            }

        }

    }

    public static class SortPhoto {

        /**
         * Orders by getDateTaken, newest first. Unlike OnlinePhoto.compareTo, it does not fall
         * back to the modified date, so photos with a taken date of 0 sort after those with
         * positive dates.
         */
        public static class SortPhotoByLatestFirst implements ComparatorEx<Photo> {

            @Override
            public int compare(Photo obj1, Photo obj2) {
                if (obj1 == null || obj2 == null) {
                    return 0;
                }
                if (obj2.getDateTaken() > obj1.getDateTaken()) {
                    return 1;
                } else if (obj2.getDateTaken() < obj1.getDateTaken()) {
                    return -1;
                } else {
                    return 0;
                }
            }

            /**
             * The filtered form is not supported for photos and throws
             * UnsupportedOperationException, so photos must be sorted through the two-argument
             * compare.
             */
            @Override
            public int compare(Photo obj1, Photo obj2, Object filter) {
                throw new UnsupportedOperationException();
            }

        }

        /**
         * Oldest taken date first; photos with a taken date of 0 come before any photo with a
         * positive date.
         */
        public static class SortPhotoByOldestFirst implements ComparatorEx<Photo> {

            @Override
            public int compare(Photo obj1, Photo obj2) {
                if (obj1 == null || obj2 == null) {
                    return 0;
                }
                if (obj2.getDateTaken() > obj1.getDateTaken()) {
                    return -1;
                } else if (obj2.getDateTaken() < obj1.getDateTaken()) {
                    return 1;
                } else {
                    return 0;
                }
            }

            @Override
            public int compare(Photo obj1, Photo obj2, Object filter) {
                throw new UnsupportedOperationException();
            }

        }

        /**
         * Orders by title, ignoring case; a null title compares equal to anything.
         */
        public static class SortPhotoByAlphabetical implements ComparatorEx<Photo> {

            @Override
            public int compare(Photo obj1, Photo obj2) {
                if (obj1 == null || obj2 == null || obj1.getTitle() == null || obj2.getTitle() == null) {
                    return 0;
                }
                return obj1.getTitle().compareToIgnoreCase(obj2.getTitle());
            }

            @Override
            public int compare(Photo obj1, Photo obj2, Object filter) {
                throw new UnsupportedOperationException();
            }

        }
    }

    public static class OtherSort {

        /**
         * Orders users by mUserId, ignoring case. The filtered form just delegates, so a filter
         * has no effect.
         */
        public static class SortUserByAlphabetical implements ComparatorEx<User> {

            @Override
            public int compare(User object1, User object2) {
                if (object1 == null || object2 == null || object1.mUserId == null || object2.mUserId == null) {
                    return 0;
                }
                return object1.mUserId.compareToIgnoreCase(object2.mUserId);
            }

            @Override
            public int compare(User obj1, User obj2, Object filter) {
                return compare(obj1, obj2);
            }

        }
    }
}
