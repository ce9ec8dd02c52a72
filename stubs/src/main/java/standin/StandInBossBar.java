// Stand-in server: a BossBar that prints its title and progress to the players who see it; our own code.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class StandInBossBar implements BossBar {
    private final StandInServer server;
    private final List<Player> players = new ArrayList<>();
    private String title;
    private double progress = 1.0;
    private String lastShown;

    /**
     * Color and style are dropped in this stub, unlike Bukkit's boss bar, which keeps both and
     * returns them from getColor and getStyle.
     */
    public StandInBossBar(StandInServer server, String title, BarColor color, BarStyle style) {
        this.server = server;
        this.title = title == null ? "" : title;
    }

    @Override
    public void setTitle(String title) {
        title = title == null ? "" : title;
        if (!title.equals(this.title)) {
            this.title = title;
            showAll();
        }
    }

    @Override
    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        if (progress != this.progress) {
            this.progress = progress;
            showAll();
        }
    }

    @Override
    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            show(player);
        }
    }

    @Override
    public void removeAll() {
        for (Player player : players) {
            server.print("[" + player.getName() + "] (boss bar) hidden");
        }
        players.clear();
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    /** Prints the bar to its players only when what they see (title, progress to two places) changed. */
    private void showAll() {
        if (shown().equals(lastShown)) {
            return;
        }
        for (Player player : players) {
            show(player);
        }
    }

    private void show(Player player) {
        lastShown = shown();
        server.print("[" + player.getName() + "] (boss bar) " + lastShown);
    }

    private String shown() {
        return StandInServer.plain(title) + " " + String.format(java.util.Locale.ROOT, "%.2f", progress);
    }
}
