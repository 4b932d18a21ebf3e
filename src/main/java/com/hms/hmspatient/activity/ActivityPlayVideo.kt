/*
 * Shows an education video: the title and description from the intent extras fill two text views,
 * and the YouTube player loads the video ID once it reports ready. Registering the player view as
 * a lifecycle observer lets it follow the activity's lifecycle.
 */
package com.hms.hmspatient.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.hms.hmspatient.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class ActivityPlayVideo : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_video)

        val vidID = intent.getStringExtra("vidID")
        val vidTitle = intent.getStringExtra("vidTitle")
        val vidDesc = intent.getStringExtra("vidDesc")

        val tvEducationTitle = findViewById<TextView>(R.id.tvEducationTitle)
        tvEducationTitle.typeface = ResourcesCompat.getFont(this, R.font.roboto_bold)
        findViewById<TextView>(R.id.tvEducationTitle).text = vidTitle
        findViewById<TextView>(R.id.tvEducationDesc).text = vidDesc

        val ytPlayView = findViewById<YouTubePlayerView>(R.id.ytPlayView)
        lifecycle.addObserver(ytPlayView)
        ytPlayView.addYouTubePlayerListener(object: AbstractYouTubePlayerListener(){
            override fun onReady(youTubePlayer: YouTubePlayer) {
                // vidID must be present in the extras, because the !! throws otherwise. Playback
                // starts at 0 seconds.
                youTubePlayer.loadVideo(vidID!!, 0F)
            }
        })
    }
}
