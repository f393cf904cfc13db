/*
 * Suggests word completions for a keyboard and learns from what the user types, all through one
 * process-wide instance obtained via getInstance. learnWord passes each committed word through
 * analyzeTypingPattern into per-word stats, time-of-day sets and follower patterns. It then adds
 * the word to the learned set and writes learned words, word pairs and use counts to private
 * SharedPreferences. getPredictions gathers prefix matches from the common, learned, topic,
 * pattern and time-of-day sources, scores each with calculatePredictionScore and returns the top
 * five. The constructor reloads saved data before building the common-word set, which depends on
 * it, and clearHistory wipes both the stored keys and the in-memory learning.
 */
package com.dorbezo.keyboar;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PredictiveTextEngine {
    private static final String PREFS_NAME = "PredictiveTextPrefs";
    private static final String WORD_HISTORY_KEY = "word_history";
    private static final String LEARNED_WORDS_KEY = "learned_words";
    private static final String WORD_PAIRS_KEY = "word_pairs";
    private static final String WORD_STATS_KEY = "word_stats";
    private static final String PHRASES_KEY = "phrases";
    private static final int MAX_RECENT_WORDS = 20;
    
    /**
     * Created lazily by getInstance and then reused; it is built with the application context, not
     * the caller's context.
     */
    private static PredictiveTextEngine instance;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Follower lists keyed by previous word, lowercased by learnWord and persisted as word pairs;
     * both writers check contains before adding, so a list holds no duplicates.
     */
    private Map<String, ArrayList<String>> wordMap;
    /**
     * Built-in Arabic and English words plus the learned words present when initializeCommonWords
     * last ran; words learned afterwards are matched through learnedWords instead.
     */
    private Set<String> commonWords;
    private Set<String> learnedWords;
    /**
     * Keyed by lowercased word; only useCount survives a restart, see loadWordStats.
     */
    private Map<String, UserWordStats> wordStats;
    private Map<String, Set<String>> topicWords;
    private List<String> recentWords;
    /**
     * Keyed by previousWord exactly as passed to learnWord, not lowercased, and kept in memory
     * only.
     */
    private Map<String, List<String>> phrasePatterns;
    /**
     * Key into topicWords; collectPredictions boosts that topic's words only while this is
     * non-null and present there.
     */
    private String currentTopic;
    /**
     * The constructor creates one set per TimeOfDay before any word can be learned, and the sets
     * are kept in memory only.
     */
    private Map<TimeOfDay, Set<String>> timeBasedWords;

    /**
     * Hour ranges are inclusive. NIGHT's range wraps past midnight, so its start <= hour <= end
     * test matches no hour and NIGHT is reached through getCurrentTimeOfDay's fallback.
     */
    private enum TimeOfDay {
        MORNING(5, 11),
        AFTERNOON(12, 16),
        EVENING(17, 21),
        NIGHT(22, 4);

        final int startHour;
        final int endHour;

        TimeOfDay(int start, int end) {
            this.startHour = start;
            this.endHour = end;
        }
    }

    /**
     * Usage record for one word. lastUsed defaults to creation time, which is the value entries
     * rebuilt by loadWordStats end up with.
     */
    private class UserWordStats {
        int useCount = 0;
        long lastUsed = System.currentTimeMillis();
        Set<String> relatedWords = new HashSet<>();
        /**
         * Maps an hour of day (0 to 23) to the number of times the word was learned in that hour.
         */
        Map<Integer, Integer> hourlyUsage = new HashMap<>();
    }

    /**
     * Order matters: loadSavedData must fill learnedWords before initializeCommonWords merges them
     * into commonWords.
     */
    private PredictiveTextEngine(Context context) {
        this.context = context;
        wordMap = new HashMap<>();
        commonWords = new HashSet<>();
        learnedWords = new HashSet<>();
        wordStats = new HashMap<>();
        topicWords = new HashMap<>();
        recentWords = new ArrayList<>();
        phrasePatterns = new HashMap<>();
        timeBasedWords = new HashMap<>();
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        for (TimeOfDay time : TimeOfDay.values()) {
            timeBasedWords.put(time, new HashSet<>());
        }
        
        initializeTopics();
        loadSavedData();
        initializeCommonWords();
    }

    public static PredictiveTextEngine getInstance(Context context) {
        if (instance == null) {
            instance = new PredictiveTextEngine(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The set returned by getStringSet is copied because learnedWords is later mutated and written
     * back.
     */
    private void loadSavedData() {
        Set<String> savedWords = prefs.getStringSet(LEARNED_WORDS_KEY, new HashSet<>());
        learnedWords = new HashSet<>(savedWords);

        String wordPairsString = prefs.getString(WORD_PAIRS_KEY, "");
        if (!wordPairsString.isEmpty()) {
            try {
                // Entries have the form previous:follower and are joined by commas, as written by
                // saveWordPairs; "a:b,a:c," yields a -> [b, c], and any entry that does not split
                // into exactly two parts is skipped.
                String[] pairs = wordPairsString.split(",");
                for (String pair : pairs) {
                    String[] words = pair.split(":");
                    if (words.length == 2) {
                        ArrayList<String> followers = wordMap.get(words[0]);
                        if (followers == null) {
                            followers = new ArrayList<>();
                            wordMap.put(words[0], followers);
                        }
                        if (!followers.contains(words[1])) {
                            followers.add(words[1]);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        loadWordStats();
    }

    /**
     * Rebuilds stats from word:count entries separated by semicolons. Only the count is restored,
     * so lastUsed becomes the load time and relatedWords and hourlyUsage start empty. A
     * non-numeric count throws and ends the loop, but entries parsed before it stay in wordStats.
     */
    private void loadWordStats() {
        String statsString = prefs.getString(WORD_STATS_KEY, "");
        if (!statsString.isEmpty()) {
            try {
                String[] stats = statsString.split(";");
                for (String stat : stats) {
                    String[] parts = stat.split(":");
                    if (parts.length >= 2) {
                        String word = parts[0];
                        UserWordStats userStats = new UserWordStats();
                        userStats.useCount = Integer.parseInt(parts[1]);
                        wordStats.put(word, userStats);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the format loadWordStats reads; for example {hi: 3, yes: 1} becomes "hi:3;yes:1;" in
     * map iteration order.
     */
    private void saveWordStats() {
        StringBuilder statsString = new StringBuilder();
        for (Map.Entry<String, UserWordStats> entry : wordStats.entrySet()) {
            statsString.append(entry.getKey())
                      .append(":")
                      .append(entry.getValue().useCount)
                      .append(";");
        }
        prefs.edit().putString(WORD_STATS_KEY, statsString.toString()).apply();
    }

    /**
     * Returns the first slot whose range holds the current hour: 5-11 MORNING, 12-16 AFTERNOON,
     * 17-21 EVENING; hours 22-23 and 0-4 match nothing and fall through to NIGHT.
     */
    private TimeOfDay getCurrentTimeOfDay() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        for (TimeOfDay time : TimeOfDay.values()) {
            if (hour >= time.startHour && hour <= time.endHour) {
                return time;
            }
        }
        return TimeOfDay.NIGHT;
    }

    /**
     * Each slot's set only grows for the life of the instance, and clearHistory leaves these sets
     * as they are.
     */
    private void updateTimeBasedWords(String word) {
        TimeOfDay currentTime = getCurrentTimeOfDay();
        Set<String> words = timeBasedWords.get(currentTime);
        if (words != null) {
            words.add(word);
        }
    }

    /**
     * Nothing is stored for the first word of input, where previousWord is null or empty.
     */
    private void updatePhrasePatterns(String word, String previousWord) {
        if (previousWord != null && !previousWord.isEmpty()) {
            List<String> patterns = phrasePatterns.get(previousWord);
            if (patterns == null) {
                patterns = new ArrayList<>();
                phrasePatterns.put(previousWord, patterns);
            }
            if (!patterns.contains(word)) {
                patterns.add(word);
            }
        }
    }

    /**
     * Duplicates in the arrays collapse in the set. The final merge of learnedWords is why this
     * must run after loadSavedData, or after the reset in clearHistory.
     */
    private void initializeCommonWords() {
        String[] arabicCommon = {
            // حروف وضمائر وأدوات استفهام
            "في", "من", "إلى", "على", "عن", "مع", "هذا", "التي", "هذه", "الذي",
            "كان", "كانت", "أن", "لا", "ما", "هل", "كيف", "متى", "أين", "لماذا",
            // الكلمات الشائعة والمفاهيم العامة
            "نعم", "شكراً", "مرحباً", "السلام", "عليكم", "أهلاً", "وسهلاً",
            "إن", "قال", "قالت", "يوم", "سنة", "الله", "رب", "خير", "حب",
            "جميل", "السيد", "عبدالملك", "حسين", "بدر الدين", "الحوثي",
            "العلم", "سامي ناصر", "الفلاني",
            // كلمات عامة أخرى
            "الحياة", "الزمن", "الناس", "العمل", "البيت", "الكتاب", 
            "المدرسة", "الجامعة", "المدينة", "القرية", "السيارة", 
            "الطائرة", "البحر", "السماء", "الأرض", "الشمس", "القمر",
            "الكواكب", "النجوم", "الحب", "الصداقة", "الأمل", "السعادة",
            "الحزن", "الفقر", "الغنى", "الأمان", "المستقبل", "الماضي",
            "الحاضر", "العلم", "المعرفة", "الفهم", "التفكير", "النجاح",
            "الفشل", "التحدي", "الإصرار", "الإبداع", "العمل", "المسؤولية",
            "الحرية", "العدالة", "السلام", "الحرب", "الطبيعة", "البيئة",
            "التكنولوجيا", "الابتكار", "الصحة", "المرض", "العلاج", "الدواء",
            "الطبيب", "الممرضة", "المستشفى", "المدرس", "المعلم", "التلميذ",
            "الطالب", "الصف", "الدراسة", "التعليم", "المنهج", "الامتحان",
            "النجاح", "التخرج", "الشهادة", "الوظيفة", "المهنة", "العمل",
            "الراتب", "المدير", "الزميل", "الاجتماع", "التعاون", "الفريق",
            "القيادة", "التوجيه", "التنظيم", "التخطيط", "الإدارة", "التنفيذ",
            "التقييم", "التطوير", "التحسين", "التغيير", "التواصل", "التفاعل",
            "الاحترام", "الثقة", "الصدق", "الأمانة", "الوفاء", "الإخلاص",
            "التضحية", "الكرم", "السخاء", "العطاء", "المساعدة", "الدعم",
            "التشجيع", "التقدير", "الاعتراف", "الاحترام", "المودة", "الرحمة",
            "العدل", "الإنصاف",

            // كلمات يومية وأسماء مناطق يمنية
            "شاهي", "قات", "خبز", "ماء", "سوق", "باص", "مدرسة", "جامعة",
            "شارع", "دكان", "مبنى", "بيت", "قهوة", "مطعم", "جلسة", "سفرة",
            "مطبخ", "ملعب", "كرة", "فرح", "زواج", "عيد", "رمضان", "صلاة",
            "مسجد", "مزار", "تاريخ", "صنعاء", "عدن", "تعز", "حضرموت",
            "شبوة", "مارب", "إب", "الحديدة", "لحج", "ذمار", "المكلا",
            "الضالع", "صعدة", "ريمة", "الجوف", "المحويت", "المهرة",
            "سقطرى", "عبسي", "زبيب", "بسباس", "بقول", "لبن", "جبن",
            "فاصوليا", "عدس", "فول", "تمر", "موز", "تفاح", "عنب",
            "برتقال", "ليمون", "مانجو", "رمان", "بطيخ", "شمام", "قرع",
            "باذنجان", "كوسة", "طماطم", "خيار", "فلفل", "بصل", "ثوم",
            "زنجبيل", "زعفران", "كمون", "كركم", "قرفة", "حلبة", "عسل",
            "سمن", "زيت", "خل", "خلطة", "صابون", "شامبو", "دهن", "كريم",
            "عطر", "مسك", "عود", "بخور", "كحل", "حذاء", "ملابس", "ثوب",
            "بدلة", "قميص", "بنطلون", "قبعة", "نظارة", "ساعة", "حزام",
            "محفظة", "شنطة", "كيس", "علبة", "صندوق", "سلة", "بكرة",
            "قلم", "دفتر", "كتاب", "ورقة", "طابعة", "حاسوب", "هاتف",
            "شاحن", "بطارية", "كهرباء", "مروحة", "ثلاجة", "غسالة",
            "تلفاز", "راديو", "سماعة", "ميكروفون", "كاميرا", "عدسة",
            "صورة", "فيديو", "فيلم", "مسرحية", "عرض", "برنامج",
            "أغنية", "نشيد", "قصيدة", "شعر", "قصة", "رواية", "كتاب",
            "مجلة", "جريدة", "إعلان", "خبر", "تقرير", "تحقيق",
            "مقال", "نصيحة", "درس", "محاضرة"
        };

        String[] englishCommon = {
            "the", "be", "to", "of", "and", "a", "in", "that", "have", "i",
            "it", "for", "not", "on", "with", "he", "as", "you", "do", "at",
            "this", "but", "his", "by", "from", "they", "we", "say", "her", "she",
            "or", "an", "will", "my", "one", "all", "would", "there", "their"
        };

        Collections.addAll(commonWords, arabicCommon);
        Collections.addAll(commonWords, englishCommon);
        commonWords.addAll(learnedWords);
    }

    /**
     * A topic's words are used only when currentTopic equals one of these fixed keys.
     */
    private void initializeTopics() {
        Map<String, String[]> topics = new HashMap<>();
        
        topics.put("تحيات", new String[]{"السلام", "مرحبا", "صباح", "مساء", "أهلا", "وسهلا", "عليكم", "الخير", "النور", "الله"});
        topics.put("طعام", new String[]{"غداء", "عشاء", "فطور", "طعام", "مطعم", "أكل", "شرب", "ماء", "قهوة", "شاي"});
        topics.put("عمل", new String[]{"مكتب", "شركة", "اجتماع", "مشروع", "عمل", "وظيفة", "مدير", "موظف", "تقرير", "مهمة"});
        topics.put("عائلة", new String[]{"أب", "أم", "أخ", "أخت", "عم", "خال", "جد", "جدة", "ابن", "بنت"});
        topics.put("مشاعر", new String[]{"سعيد", "حزين", "فرح", "غضب", "حب", "كره", "اشتياق", "أمل", "خوف", "ثقة"});

        for (Map.Entry<String, String[]> entry : topics.entrySet()) {
            Set<String> words = new HashSet<>();
            Collections.addAll(words, entry.getValue());
            topicWords.put(entry.getKey(), words);
        }
    }

    /**
     * Writes every previous-to-follower edge as "previous:follower," so loadSavedData can split on
     * commas and then on colons.
     */
    private void saveWordPairs() {
        StringBuilder pairsString = new StringBuilder();
        for (Map.Entry<String, ArrayList<String>> entry : wordMap.entrySet()) {
            String key = entry.getKey();
            for (String value : entry.getValue()) {
                pairsString.append(key).append(":").append(value).append(",");
            }
        }
        prefs.edit().putString(WORD_PAIRS_KEY, pairsString.toString()).apply();
    }

    /**
     * Each matching source calls put, so a word found in several sources keeps the score from the
     * last source checked. The sources run in the order common, learned, topic (x1.5), phrase
     * pattern (x2.0), time of day (x1.3). For example, a learned word that is also in the current
     * time set ends at x1.3, even if it matched a phrase pattern earlier.
     */
    private void collectPredictions(Map<String, Double> predictions, String prefix, String previousWord) {
        // البحث في الكلمات الشائعة
        for (String word : commonWords) {
            if (word.startsWith(prefix)) {
                double score = calculatePredictionScore(word, previousWord);
                predictions.put(word, score);
            }
        }
        // البحث في الكلمات المتعلمة
        for (String word : learnedWords) {
            if (word.startsWith(prefix)) {
                double score = calculatePredictionScore(word, previousWord);
                predictions.put(word, score);
            }
        }
        // إضافة كلمات من الموضوع الحالي
        if (currentTopic != null && topicWords.containsKey(currentTopic)) {
            Set<String> topicSet = topicWords.get(currentTopic);
            for (String word : topicSet) {
                if (word.startsWith(prefix)) {
                    double score = calculatePredictionScore(word, previousWord) * 1.5;
                    predictions.put(word, score);
                }
            }
        }
        // إضافة التنبؤات من الأنماط الشائعة
        if (phrasePatterns.containsKey(previousWord)) {
            List<String> patterns = phrasePatterns.get(previousWord);
            for (String pattern : patterns) {
                if (pattern.startsWith(prefix)) {
                    double score = calculatePredictionScore(pattern, previousWord) * 2.0;
                    predictions.put(pattern, score);
                }
            }
        }
        // إضافة الكلمات المناسبة للوقت
        TimeOfDay currentTime = getCurrentTimeOfDay();
        Set<String> timeSpecificWords = timeBasedWords.get(currentTime);
        if (timeSpecificWords != null) {
            for (String word : timeSpecificWords) {
                if (word.startsWith(prefix)) {
                    double score = calculatePredictionScore(word, previousWord) * 1.3;
                    predictions.put(word, score);
                }
            }
        }
    }

    /**
     * Scoring starts at 1.0, and only words with stats score higher. Example: useCount 3, last
     * used 2 days ago, previousWord in relatedWords, learned twice in the current hour. That gives
     * 1 + ln 4 ≈ 2.39, plus 5 - 2 = 3 for 5.39, times 1.5 for 8.08, then times 1 + 2 * 0.1 for
     * about 9.70.
     */
    private double calculatePredictionScore(String word, String previousWord) {
        double score = 1.0;
        UserWordStats stats = wordStats.get(word);
        // درجة استخدام الكلمة
        if (stats != null) {
            score += Math.log(stats.useCount + 1);
            // زيادة الدرجة للكلمات المستخدمة حديثاً
            long timeDiff = System.currentTimeMillis() - stats.lastUsed;
            // Counts whole days by integer division, so the recency bonus is 5 on day 0, drops by
            // one per day and stays at 0 from day 5 on.
            long daysDiff = timeDiff / (24 * 60 * 60 * 1000);
            score += Math.max(0, 5 - daysDiff);
            // زيادة الدرجة للكلمات المرتبطة بالكلمة السابقة
            if (previousWord != null && stats.relatedWords.contains(previousWord)) {
                score *= 1.5;
            }
            // زيادة الدرجة حسب ساعة الاستخدام
            int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (stats.hourlyUsage.containsKey(currentHour)) {
                score *= (1 + (stats.hourlyUsage.get(currentHour) * 0.1));
            }
        }
        return score;
    }

    /**
     * Returns at most 5 words, best score first. An empty or null prefix gives an empty list.
     * isEnglish is not read.
     */
    public ArrayList<String> getPredictions(String currentWord, String previousWord, boolean isEnglish) {
        ArrayList<String> predictions = new ArrayList<>();
        if (currentWord == null || currentWord.isEmpty()) {
            return predictions;
        }
        // Lowercased to match the keys stored by learnWord, which leaves Arabic script unchanged;
        // previousWord is passed on as given.
        currentWord = currentWord.toLowerCase();
        Map<String, Double> scoredPredictions = new HashMap<>();

        // البحث في جميع مصادر التنبؤات
        collectPredictions(scoredPredictions, currentWord, previousWord);

        // ترتيب التنبؤات حسب الدرجة
        List<Map.Entry<String, Double>> sortedPredictions = new ArrayList<>(scoredPredictions.entrySet());
        // Sorts in descending score order; equal scores keep the HashMap's iteration order, which
        // is unspecified.
        Collections.sort(sortedPredictions, new Comparator<Map.Entry<String, Double>>() {
            @Override
            public int compare(Map.Entry<String, Double> o1, Map.Entry<String, Double> o2) {
                return o2.getValue().compareTo(o1.getValue());
            }
        });

        // إضافة أفضل 5 تنبؤات
        for (Map.Entry<String, Double> entry : sortedPredictions) {
            predictions.add(entry.getKey());
            if (predictions.size() >= 5) break;
        }

        return predictions;
    }

    /**
     * Stats and phrase patterns receive previousWord as given, while wordMap receives it
     * lowercased, so a mixed-case previous word is keyed differently in these structures.
     */
    public void learnWord(String word, String previousWord) {
        if (word == null || word.isEmpty()) return;
        word = word.toLowerCase();

        // تحديث إحصائيات الكلمة
        analyzeTypingPattern(word, previousWord);

        // حفظ الكلمة الجديدة
        learnedWords.add(word);
        
        // تحديث العلاقات بين الكلمات
        if (previousWord != null && !previousWord.isEmpty()) {
            updateWordRelationships(previousWord.toLowerCase(), word);
        }

        // Rewrites all three stored keys for every learned word; apply() queues each write to disk
        // asynchronously.
        saveData();
    }

    /**
     * Sets the use count, lastUsed and the current-hour count that drive the log, recency and
     * hourly factors in calculatePredictionScore.
     */
    private void analyzeTypingPattern(String word, String previousWord) {
        if (word == null || word.isEmpty()) return;

        UserWordStats stats = wordStats.get(word);
        if (stats == null) {
            stats = new UserWordStats();
            wordStats.put(word, stats);
        }

        stats.useCount++;
        stats.lastUsed = System.currentTimeMillis();
        
        // Unlike updatePhrasePatterns, this also records an empty previousWord.
        if (previousWord != null) {
            stats.relatedWords.add(previousWord);
        }

        // تحديث إحصائيات الاستخدام حسب الساعة
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        stats.hourlyUsage.put(currentHour, stats.hourlyUsage.getOrDefault(currentHour, 0) + 1);

        // تحديث إحصائيات الوقت والأنماط
        updateTimeBasedWords(word);
        updatePhrasePatterns(word, previousWord);
    }

    /**
     * Adds each edge only once and saves the pairs only when the list changed; saveData writes the
     * pairs again afterwards.
     */
    private void updateWordRelationships(String previousWord, String currentWord) {
        ArrayList<String> followers = wordMap.get(previousWord);
        if (followers == null) {
            followers = new ArrayList<>();
            wordMap.put(previousWord, followers);
        }
        if (!followers.contains(currentWord)) {
            followers.add(currentWord);
            saveWordPairs();
        }
    }

    /**
     * Time-of-day sets and phrase patterns are not stored, so they start empty in each new
     * instance.
     */
    private void saveData() {
        prefs.edit().putStringSet(LEARNED_WORDS_KEY, learnedWords).apply();
        saveWordPairs();
        saveWordStats();
    }

    /**
     * Removes the three stored keys and the in-memory learning; topicWords and timeBasedWords are
     * left in place.
     */
    public void clearHistory() {
        learnedWords.clear();
        wordMap.clear();
        wordStats.clear();
        recentWords.clear();
        phrasePatterns.clear();
        prefs.edit()
             .remove(LEARNED_WORDS_KEY)
             .remove(WORD_PAIRS_KEY)
             .remove(WORD_STATS_KEY)
             .apply();
        // commonWords is cleared first, so learned words merged earlier leave it too.
        commonWords.clear();
        // learnedWords is empty by now, so the rebuild merges nothing learned back in.
        initializeCommonWords();
    }
}
