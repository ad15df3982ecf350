/*
 * Keeps a learner's progress as JSON files under one directory: one file per day, one per week
 * under the key monday(date) gives, and a single meta.json, mirrored in memory and published
 * through a StateFlow. Every public change runs through mutate, which loads the files on first use
 * and lets the change edit the in-memory copy while staging each touched file's new JSON. The
 * commit writes all staged files into one transaction.json journal, then writes each file and
 * deletes the journal. A load that finds a leftover journal replays it before reading anything,
 * and after close any later load or change throws.
 */
package com.aldavia.persistence

import com.aldavia.domain.Archive
import com.aldavia.domain.BestSentence
import com.aldavia.domain.ContractJson
import com.aldavia.domain.DiaryEntry
import com.aldavia.domain.Milestone
import com.aldavia.domain.PhoneProgress
import com.aldavia.domain.PhonemeTips
import com.aldavia.domain.PhotoScene
import com.aldavia.domain.ProgressData
import com.aldavia.domain.ProgressDay
import com.aldavia.domain.ProgressMeta
import com.aldavia.domain.ProgressWeek
import com.aldavia.domain.SentenceScore
import com.aldavia.domain.SsoundResultParser
import com.aldavia.domain.WordStatus
import com.aldavia.domain.monday
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

class ProgressStore(private val directory: File) {
    /**
     * Passed to serialIo by load, by every change and by close.
     */
    private val lock = Mutex()
    private val mutable = MutableStateFlow(ProgressData())
    val state: StateFlow<ProgressData> = mutable.asStateFlow()
    /**
     * Working copy edited by the change functions; it reaches state only after a commit succeeds
     * and is put back to its snapshot on failure.
     */
    private var data = ProgressData()
    /**
     * Cleared after a failed change, so the next call re-reads everything from disk and replays
     * any journal left behind.
     */
    private var loaded = false
    private var closed = false
    /**
     * Relative path to new JSON; non-null only while a mutate block runs, which is why write fails
     * outside one.
     */
    private var staged: MutableMap<String, String>? = null
    private val journal = File(directory,"transaction.json")

    /**
     * The journal is removed only after every file is written. A path other than meta.json or a
     * days/ or weeks/ file with a yyyy-mm-dd-shaped name stops the loop with
     * IllegalArgumentException, and the journal stays in place.
     */
    private fun apply(files: Map<String,String>) {
        files.forEach { (path, contents) ->
            require(path == "meta.json" || path.matches(Regex("(days|weeks)/[0-9]{4}-[0-9]{2}-[0-9]{2}\\.json")))
            val target = File(directory, path)
            val parent = checkNotNull(target.parentFile)
            check(parent.isDirectory || parent.mkdirs())
            writeAtomically(target, contents.encodeToByteArray())
        }
        check(!journal.exists() || journal.delete())
    }
    /**
     * A change that stages nothing skips the journal and all file writes but still republishes
     * data. On any exception the snapshot is restored and loaded is cleared; if the journal was
     * already written, the next ensureLoaded replays it, so the change may still reach disk.
     */
    private suspend fun <T> mutate(block:()->T):T=serialIo(lock){
        ensureLoaded()
        val old=data
        val target=mutableMapOf<String,String>()
        staged=target
        try{
            val result=block()
            if(target.isNotEmpty()){
                if(!directory.isDirectory)check(directory.mkdirs())
                writeAtomically(journal, ContractJson.json.encodeToString(Transaction(target)).encodeToByteArray())
                apply(target)
            }
            mutable.value=data
            result
        }catch(cause:Exception){
            data=old
            loaded=false
            throw cause
        }finally{
            staged=null
        }
    }
    /**
     * Day and week file names go through LocalDate.parse, so a .json name that is not an ISO date
     * makes loading throw. A missing folder counts as empty and a missing meta.json as a default
     * ProgressMeta.
     */
    private fun ensureLoaded(){
        if(closed)throw CancellationException("Account progress closed")
        if(loaded)return
        if(journal.exists())apply(ContractJson.json.decodeFromString<Transaction>(journal.readText()).files)
        val loadedDays=(File(directory,"days").listFiles() ?: emptyArray()).filter{it.extension=="json"}.associate { LocalDate.parse(it.nameWithoutExtension).toString()to ContractJson.json.decodeFromString<ProgressDay>(it.readText()) }
        val loadedWeeks=(File(directory,"weeks").listFiles() ?: emptyArray()).filter{it.extension=="json"}.associate { LocalDate.parse(it.nameWithoutExtension).toString()to ContractJson.json.decodeFromString<ProgressWeek>(it.readText()) }
        val meta=File(directory,"meta.json").takeIf{it.exists()}?.let{ContractJson.json.decodeFromString<ProgressMeta>(it.readText())}?:ProgressMeta()
        data=ProgressData(loadedDays,loadedWeeks,meta)
        mutable.value=data
        loaded=true
    }
    suspend fun load()=serialIo(lock){ensureLoaded();data}
    /**
     * Only stages JSON; nothing reaches disk until mutate commits.
     */
    private inline fun <reified T>write(path:String,value:T){checkNotNull(staged)[path]=ContractJson.json.encodeToString(value)}
    private fun day(date:LocalDate,change:(ProgressDay)->ProgressDay){
        val key=date.toString()
        val next=change(data.days[key]?:ProgressDay())
        write("days/$key.json",next)
        data=data.copy(days=data.days+(key to next))
    }
    /**
     * Same pattern as day, keyed by monday(date), so every date that maps to the same key shares
     * one week file.
     */
    private fun week(date:LocalDate,change:(ProgressWeek)->ProgressWeek){
        val key=monday(date).toString()
        val next=change(data.weeks[key]?:ProgressWeek())
        write("weeks/$key.json",next)
        data=data.copy(weeks=data.weeks+(key to next))
    }
    private fun meta(change:(ProgressMeta)->ProgressMeta){
        val next=change(data.meta)
        write("meta.json",next)
        data=data.copy(meta=next)
    }
    suspend fun photo(date:LocalDate)=mutate{ensureLoaded();day(date){it.copy(photos=it.photos+1,checkedIn=true)}}
    suspend fun scene(date:LocalDate,stars:Int)=mutate{
        ensureLoaded()
        // Each scene adds 0 to 3 stars to the day's running total.
        require(stars in 0..3)
        day(date){it.copy(scenes=it.scenes+1,stars=it.stars+stars,checkedIn=true)}
    }
    /**
     * A temporary turn raises only temporaryTalk and leaves talk and longestTalk alone. A
     * non-temporary voice turn with consecutive 5, on a day with talk 2 and longestTalk 3, gives
     * talk 3, spoken one higher and longestTalk 5.
     */
    suspend fun turn(date:LocalDate,temporary:Boolean,voice:Boolean,consecutive:Int)=mutate{
        ensureLoaded()
        require(consecutive>0)
        day(date){it.copy(
        talk=it.talk+if(temporary)0 else 1,
        temporaryTalk=it.temporaryTalk+if(temporary)1 else 0,
        spoken=it.spoken+if(voice)1 else 0,
        longestTalk=if(temporary)it.longestTalk else maxOf(it.longestTalk,consecutive),
        checkedIn=true)}
    }
    /**
     * The day is read before the change, so firstCheckIn is true only if the day was not yet
     * checked in, and todayCount is the prior coachCount plus one. A level other than basic, daily
     * or ielts still raises spoken and checks in.
     */
    suspend fun coach(date:LocalDate,level:String)=mutate{
        val old=data.days[date.toString()]?:ProgressDay()
        day(date){it.copy(spoken=it.spoken+1,coachBasic=it.coachBasic+if(level=="basic")1 else 0,coachDaily=it.coachDaily+if(level=="daily")1 else 0,coachIelts=it.coachIelts+if(level=="ielts")1 else 0,checkedIn=true)}
        CoachCompletion(old.coachCount+1,!old.checkedIn)
    }
    suspend fun spoken(date:LocalDate)=mutate{ensureLoaded();day(date){it.copy(spoken=it.spoken+1)}}
    suspend fun warmupGroup(date:LocalDate)=mutate{ensureLoaded();day(date){it.copy(warmupGroups=it.warmupGroups+1)}}
    /**
     * Words scoring 80 or more go into accurateWords in lowercase, with blanks dropped. Only
     * sentence mode feeds the day's score totals and the weekly best, which a strictly higher
     * overall replaces; with no best yet, the -1 floor lets even 0 win.
     */
    suspend fun score(date:LocalDate,english:String,score:SentenceScore,sentenceMode:Boolean,outputPhones:Boolean)=mutate{
        ensureLoaded()
        require(score.overall in 0..100)
        require(score.words.all{word->word.score in 0..100&&word.phones.all{phone->phone.score in 0..100}})
        if(sentenceMode)day(date){it.copy(scoreSum=it.scoreSum+score.overall,scoreCount=it.scoreCount+1)}
        val accurate=score.words.filter{it.score>=80}.map{it.word.lowercase()}.filter(String::isNotBlank)
        meta{it.copy(accurateWords=it.accurateWords+accurate)}
        week(date){old->
            val phones=old.phones.toMutableMap()
            // Phone scores are summed only for normalized keys in PhonemeTips.inventory. Examples
            // keep the first two distinct lowercase words.
            if(outputPhones)score.words.forEach{word->word.phones.forEach{phone->
                val inventoryKey=SsoundResultParser.normalize(phone.phone)
                if(inventoryKey in PhonemeTips.inventory){val current=phones[inventoryKey]?:PhoneProgress();phones[inventoryKey]=PhoneProgress(current.sum+phone.score,current.count+1,(current.examples+word.word.lowercase()).distinct().take(2))}
            }}
            val best=if(sentenceMode&&score.overall>(old.best?.score?:-1))BestSentence(english,score.overall,date.toString())else old.best
            old.copy(phones=phones,best=best)
        }
    }
    suspend fun vocabulary(date:LocalDate,seen:Int,mastered:Set<String>)=mutate{
        ensureLoaded()
        require(seen>=mastered.size)
        // max keeps weekly counts from dropping: a stored seen of 40 stays 40 when 35 arrives. A
        // word already in masteredDates keeps its first date.
        week(date){it.copy(seen=max(it.seen,seen),mastered=max(it.mastered,mastered.size))}
        meta{old->old.copy(masteredDates=old.masteredDates+mastered.filterNot(old.masteredDates::containsKey).associateWith{date.toString()})}
    }
    /**
     * Runs once, guarded by meta.migrated. Dates use the Asia/Shanghai zone, entries dated after
     * today are ignored, and each day gets at least as many photos as it has entries.
     */
    suspend fun migrate(entries:List<DiaryEntry>,known:Set<String>,today:LocalDate)=mutate{
        ensureLoaded()
        if(data.meta.migrated)return@mutate
        val zone=ZoneId.of("Asia/Shanghai")
        val eligible=entries.filter{it.createdAt.atZone(zone).toLocalDate()<=today}
        eligible.groupBy{it.createdAt.atZone(zone).toLocalDate()}.forEach{(d,list)->day(d){it.copy(photos=max(it.photos,list.size),checkedIn=true)}}
        val firstWeek=eligible.minOfOrNull{monday(it.createdAt.atZone(zone).toLocalDate())}
        if(firstWeek!=null){
            var week:LocalDate=firstWeek
            // Each week from the earliest entry's week through today gets cumulative counts from
            // entries up to its end, cut at today. The known set counts only in the week whose end
            // is today.
            while(week<=today){
                val end=minOf(week.plusDays(6),today)
                val included=eligible.filter{it.createdAt.atZone(zone).toLocalDate()<=end}
                val activeKnown=if(end==today)known else emptySet()
                val archive=Archive(included,activeKnown,zone)
                week(week){it.copy(seen=max(it.seen,archive.words.size),mastered=max(it.mastered,archive.words.values.count{info->info.status==WordStatus.MASTERED}))}
                week=week.plusWeeks(1)
            }
        }
        val historicalDates=data.meta.masteredDates.toMutableMap()
        // A word with no stored date gets the date of the sighting where a second distinct
        // non-null scene appears: scenes A, A, B give the third sighting's date. Failing that, a
        // word marked known gets today.
        Archive(eligible,known,zone).words.forEach{(word,info)->
            if(!historicalDates.containsKey(word)){
                // The sighting at which the word has been seen in a second distinct scene
                val scenes=mutableSetOf<PhotoScene>()
                val sceneSightings=info.sightings.firstOrNull{
                    it.scene?.let(scenes::add)
                    scenes.size>=2
                }
                val sceneDate=sceneSightings?.date?.atZone(zone)?.toLocalDate()
                if(sceneDate!=null)historicalDates[word]=sceneDate.toString()
                else if(info.markedKnown)historicalDates[word]=today.toString()
            }
        }
        meta{it.copy(migrated=true,masteredDates=historicalDates)}
    }
    /**
     * Returns true only the first time a date is acknowledged.
     */
    suspend fun acknowledgeMakeup(date:LocalDate)=mutate{ensureLoaded();val key=date.toString();if(key in data.meta.acknowledgedMakeups)false else{meta{it.copy(acknowledgedMakeups=it.acknowledgedMakeups+key)};true}}
    suspend fun award(milestones:List<Milestone>,date:LocalDate)=mutate{
        ensureLoaded()
        val earned=milestones.filter{it.earned&&it.id!in data.meta.milestones}.associate{it.id to date.toString()}
        // The first call always writes meta, even with nothing earned, and also marks that call's
        // earned milestones as acknowledged. Later calls add new milestones unacknowledged.
        if(earned.isNotEmpty()||!data.meta.milestonesInitialized)meta{it.copy(milestonesInitialized=true,milestones=it.milestones+earned,acknowledgedMilestones=if(it.milestonesInitialized)it.acknowledgedMilestones else it.acknowledgedMilestones+earned.keys)}
    }
    /**
     * The id must already have been recorded by award.
     */
    suspend fun acknowledgeMilestone(id:String)=mutate{ensureLoaded();require(id in data.meta.milestones);meta{it.copy(acknowledgedMilestones=it.acknowledgedMilestones+id)}}
    /**
     * Summary keys are stored under monday(week), so every date that maps to the same key marks
     * the same entry.
     */
    suspend fun generatedSummary(week:LocalDate)=mutate{ensureLoaded();meta{it.copy(generatedSummaries=it.generatedSummaries+monday(week).toString())}}
    suspend fun shownSummary(week:LocalDate)=mutate{meta{it.copy(shownSummaries=it.shownSummaries+monday(week).toString())}}
    /**
     * Afterwards ensureLoaded throws, so load and every change fail.
     */
    suspend fun close(){serialIo(lock){closed=true}}

    /**
     * Returned by coach: the day's coaching count after the call, and whether this call made the
     * day's first check-in.
     */
    data class CoachCompletion(val todayCount:Int,val firstCheckIn:Boolean)

    /**
     * Journal contents: the same path-to-JSON map that apply writes.
     */
    @Serializable
    private data class Transaction(val files: Map<String, String>)
}
