#!/usr/bin/env python3
"""Writes the game's placeholder resources to src/main/resources/ (python3 stdlib only).

Run: python3 tools/make_resources.py
Formats follow the loaders in src/main/java (see the notes of each writer). All multi-byte
values are big-endian. A resource "/x:n" is entry n of the packed file x (openResource reads
an index of u16 offset, u16 length); "/x" is the whole file x.
"""
import os, struct, unicodedata, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
I16, I32 = (lambda v: struct.pack('>h', v)), (lambda v: struct.pack('>i', v))
U8, U16 = (lambda v: struct.pack('>B', v)), (lambda v: struct.pack('>H', v))
U = 65536  # 1.0 in 16.16 fixed point


# ---------------------------------------------------------------- containers
def pack(entries):
    """Packed file: index of (u16 offset, u16 length); equal entries share their bytes."""
    head, data, seen = b'', b'', {}
    for e in entries:
        if e not in seen:
            seen[e] = 4 * len(entries) + len(data)
            data += e
        head += U16(seen[e]) + U16(len(e))
    assert len(head) + len(data) <= 65535
    return head + data


def chunk(kind, data):
    return I32(len(data)) + kind + data + U32c(kind + data)


def U32c(b):
    return struct.pack('>I', zlib.crc32(b) & 0xffffffff)


def png(w, h, pal, px, clear=True):
    """Indexed PNG, PLTE right after IHDR (the cockpit template needs PLTE data at byte 41).
    clear: palette index 0 is fully transparent (tRNS)."""
    depth = next(d for d in (1, 2, 4, 8) if len(pal) <= 1 << d)
    raw = b''
    for y in range(h):
        acc, n, row = 0, 0, bytearray(b'\0')
        for x in range(w):
            acc, n = acc << depth | px[y * w + x], n + depth
            if n == 8:
                row.append(acc); acc, n = 0, 0
        if n:
            row.append(acc << (8 - n))
        raw += row
    plte = b''.join(struct.pack('>I', c)[1:] for c in pal)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, depth, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + (chunk(b'tRNS', b'\0') if clear else b'')
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- pixel helpers
class Pic:
    def __init__(s, w, h, v=0):
        s.w, s.h, s.px = w, h, bytearray([v]) * (w * h)

    def rect(s, x, y, w, h, v):
        for j in range(max(y, 0), min(y + h, s.h)):
            for i in range(max(x, 0), min(x + w, s.w)):
                s.px[j * s.w + i] = v
        return s

    def box(s, x, y, w, h, v):  # 1-pixel outline
        return s.rect(x, y, w, 1, v).rect(x, y + h - 1, w, 1, v).rect(x, y, 1, h, v).rect(x + w - 1, y, 1, h, v)

    def disk(s, cx, cy, r, v):
        for j in range(s.h):
            for i in range(s.w):
                if (2 * i + 1 - 2 * cx) ** 2 + (2 * j + 1 - 2 * cy) ** 2 <= 4 * r * r:
                    s.px[j * s.w + i] = v
        return s

    def art(s, x, y, rows, v=1):  # rows of '#'/'.'
        for j, r in enumerate(rows.split()):
            for i, c in enumerate(r):
                if c == '#':
                    s.px[(y + j) * s.w + x + i] = v
        return s

    def png(s, pal, clear=True):
        return png(s.w, s.h, pal, s.px, clear)


def sheet(cw, ch, cells, pal, draw):
    """A row of cells; draw(pic, x0, k) paints cell k."""
    p = Pic(cw * cells, ch)
    for k in range(cells):
        draw(p, k * cw, k)
    return p.png(pal)


# ---------------------------------------------------------------- font (own 5x7 glyphs)
# One token per char 33..126: a base-32 digit per pixel row (bit 4 = left column), row 0 = cap
# top, rows 7-8 = descender; missing rows are blank.
FONT = ('ggggg0g kk aavavaa 4fke5u4 pq248bj cik8lid gg 48ggg84 g84448g 04lel4 044v44 0000088g '
        '000u 000000g 122488g ehjlphe 4c4444e eh1248v v2421he 26aiv22 vgu11he 68guhhe v124888 '
        'ehhehhe ehhf12c 00g00g 0080088g 248g842 00v0v g84248g eh12404 ehnlngf ehhvhhh uhhuhhu '
        'ehggghe uhhhhhu vgguggv vgguggg ehgnhhf hhhvhhh s88888s 72222ic hikokih ggggggv hrllhhh '
        'hpljhhh ehhhhhe uhhuggg ehhhlid uhhukih fgge11u v444444 hhhhhhe hhhhha4 hhhllla hha4ahh '
        'hha4444 v1248gv sgggggs g884221 s44444s 4ah 0000000v g8 00e1fhf gguhhhu 00egghe 11fhhhf '
        '00ehvge 698s888 00fhhhf1e ggmphhh 80o888s 2062222ic ggikoki o88888s 00qllhh 00mphhh '
        '00ehhhe 00uhhhugg 00fhhhf11 00mpggg 00fge1u 88s8896 00hhhjd 00hhha4 00hhlla 00ha4ah '
        '00hhhhf1e 00v248v 488g884 ggggggg g88488g 00dm').split()
EXTRA = {'\u00df': 'ciimhhm', '\u00a1': '00g0ggggg', '\u00bf': '004048ghe'}  # sharp s, inverted ! ?
MARKS = {'\u0300': (8, 4), '\u0301': (2, 4), '\u0302': (4, 10), '\u0303': (13, 22), '\u0308': (0, 10)}
B32 = '0123456789abcdefghijklmnopqrstuv'


def glyph(ch):
    """11 rows of 5-bit ink: 2 rows for accents over capitals, then the 9 glyph rows."""
    if ch == ' ':
        return [0] * 11
    if ch in EXTRA or ' ' < ch <= '~':
        return [0, 0] + [B32.index(c) for c in (EXTRA.get(ch) or FONT[ord(ch) - 33]).ljust(9, '0')]
    base, mark = unicodedata.normalize('NFD', ch)[:2]  # letter + combining mark
    g = glyph(base)
    if base == 'i':
        g[2] = 0  # dotless i under the accent
    if mark == '\u0327':  # cedilla
        g[9], g[10] = 4, 12
        return g
    left, right = span(g)
    a, b = (m << 2 >> (left + right) // 2 & 31 for m in MARKS[mark])  # centre the mark on the letter
    top = 0 if base.isupper() else 1 if mark == '\u0303' else 2  # tilde: keep a gap over n
    g[top], g[top + 1] = g[top] | a, g[top + 1] | b
    return g


def span(g):
    ink = 0
    for r in g:
        ink |= r
    cols = [i for i in range(5) if ink & 16 >> i]
    return (cols[0], cols[-1]) if cols else (0, -1)


def font_sheet(chars, cw, ch, cols, rows, y0, color):
    """Glyph sheet (loadSlot: cell = image size / cols, rows) and the ink width of each glyph.
    Ink is moved to the cell's left edge; digits keep their full 5 columns (equal widths)."""
    p = Pic(cw * cols, ch * rows)
    widths = []
    for k, c in enumerate(chars):
        g = glyph(c)
        left, right = (0, 4) if c.isdigit() else span(g)
        widths.append(right - left + 1)
        for j, r in enumerate(g):
            for i in range(5):
                if r << left & 16 >> i and 0 <= j + y0 < ch:
                    p.px[(k // cols * ch + j + y0) * p.w + k % cols * cw + i] = 1
    return p.png([0, color]), widths


# ---------------------------------------------------------------- strings
LANG_NAMES = 'English Deutsch Fran\u00e7ais Italiano Espa\u00f1ol'  # drawn by the code itself
DRIVERS = ('Ari Venn|Bo Kessel|Cal Drummet|Dax Orlin|Eli Mardov|Finn Tarro|Gil Saverne|Hal Brisco|'
           'Ivo Lenz|Jon Pratel|Kai Nordal|Leo Farsk|Max Orvid|Ned Quillan|Oli Ravic|Pim Stroud|'
           'Quin Abaro|Ray Tolvin|Sid Umbert|Ted Varga|Uli Wenck|Vic Yarrow').split('|')
TEAMS = 'Alder|Birch|Cedar|Elm|Fir|Hazel|Larch|Maple|Oak|Pine|Willow'.split('|')
TRACKS = ('Aldora|Belvane|Corrin|Dasmere|Elbrook|Farrow Bay|Glenmar|Holt Vale|Istrel|Jarnby|Kestow|'
          'Lormont|Mirefield|Norvale|Ostrand|Pellham|Quarry Hill|Rosmoor').split('|')
# Per language, one line per index 0-9, 32-115, 163-205, then 3 track-description phrases.
TEXT = {}
TEXT['en'] = '''Connected.
Bluetooth is not available. %1
Bluetooth access was denied. %1
No phones found.
No game found on that phone.
Connection failed.
Cancelled.
The link was lost.
ON
OFF
Resume
Restart
Options
Help
Quit race
Language
Play
Multiplayer
About
Exit
Warm-up
Career
Single race
Your name
Enter your name:
Choose a team
Choose a track
Best time:
Race setup
Qualifying setup
Qualifying result
Pos
Driver
Time
Race result
Driver standings
Pts
Team standings
Team
Season over
You finished the season in place %1.
Qualifying: %1
On
Off
Sound: %1
Vibration: %1
Language: %1
Tilt steering: %1
Options
Help
Controls
Racing
Career
Car setup
Link play
%L and %R steer. %B brakes. %LB and %RB steer and brake together. %P answers messages. The car speeds up by itself.
Stay on the road and avoid hits. The bars show fuel and health. Drive slowly through the pit lane to refuel and repair.
A career has 18 races. The best places score points for you and your team.
Before each race, set up the car. Each choice helps in one way and costs in another. Up and Down pick a part of the car, Left and Right change its setting. The wing and the gears each trade top speed on the straights against grip and pull in the bends. Each part has three settings, and the middle one changes nothing. The weather line tells you whether rain is expected. Fire starts the session when the car is ready.
Two players with Bluetooth phones can race each other. One hosts, the other joins.
Tilt the phone to steer, or turn tilt off in Options and use %L and %R. %B brakes. %LB and %RB steer and brake. %P answers messages.
About
Game
Credits
A small racing game. Version 1.0
Placeholder art, text and music.
Host a game
Join a game
Waiting for the other player...
Searching for phones...
Looking for a game...
Connecting...
Disconnect?
Waiting for the other player...
Career
Continue your saved career?
New career
Start a new career? The saved one will be lost.
Sound
Turn sound on?
Quit
Quit this race?
Restart
Restart qualifying?
Restart the race?
Exit the game?
The link was closed.
Waiting for the host...
Steer by tilting the phone?
Your car is wrecked.
You are out of fuel.
Your rival's car is wrecked.
Your rival is out of fuel.
New track record! %1 faster.
3
9
Up
Down
Left
Fire
7
1
Down
Up
Right
Fire
1
3
Left
Right
Down
Fire
Tilt the phone to steer. The car speeds up by itself.
Steer with %L and %R. The car speeds up by itself.
A bend is coming. Stay on the road!
Well done!
Not quite. Try again.
Tilt the phone toward you to brake.
Hold %B to brake.
Brake before the next bend and stay on the road.
A rival car is ahead. Overtake it!
Take a knock: scrape the wall once.
Hits damage your car. Watch the bars.
Pit lane ahead on the right. Drive in to refuel and repair.
In the pit lane: tilt toward you to slow down.
In the pit lane: hold %B to slow down.
Back on the track. Well done!
Training complete!
Wing
Gears
Low
Normal
High
Short
Normal
Long
Weather:
Fast loop with two bends.
Narrow track, brake early.
Long straights and two bends.'''
TEXT['de'] = '''Verbunden.
Bluetooth ist nicht verfügbar. %1
Bluetooth-Zugriff verweigert. %1
Keine Telefone gefunden.
Kein Spiel auf diesem Telefon gefunden.
Verbindung fehlgeschlagen.
Abgebrochen.
Die Verbindung ist abgerissen.
AN
AUS
Weiter
Neustart
Optionen
Hilfe
Rennen beenden
Sprache
Spielen
Mehrspieler
Info
Beenden
Aufwärmen
Karriere
Einzelrennen
Dein Name
Name eingeben:
Team wählen
Strecke wählen
Bestzeit:
Renn-Setup
Qualifying-Setup
Qualifying-Ergebnis
Pl.
Fahrer
Zeit
Rennergebnis
Fahrerwertung
Pkt
Teamwertung
Team
Saisonende
Du hast die Saison auf Platz %1 beendet.
Qualifying: %1
An
Aus
Ton: %1
Vibration: %1
Sprache: %1
Neigung: %1
Optionen
Hilfe
Steuerung
Rennen
Karriere
Setup
Mehrspieler
%L und %R lenken. %B bremst. %LB und %RB lenken und bremsen zugleich. %P bestätigt Meldungen. Das Auto beschleunigt von selbst.
Bleib auf der Straße und vermeide Treffer. Die Balken zeigen Benzin und Zustand. Fahre langsam durch die Boxengasse, um zu tanken und zu reparieren.
Eine Karriere hat 18 Rennen. Die besten Plätze bringen dir und deinem Team Punkte.
Stelle vor jedem Rennen das Auto ein. Jede Wahl hilft bei einem und kostet beim anderen.
Zwei Spieler mit Bluetooth-Telefonen können gegeneinander fahren. Einer eröffnet, der andere tritt bei.
Neige das Telefon zum Lenken oder schalte die Neigung in den Optionen aus und nutze %L und %R. %B bremst. %LB und %RB lenken und bremsen. %P bestätigt Meldungen.
Info
Spiel
Mitwirkende
Ein kleines Rennspiel. Version 1.0
Platzhalter für Grafik, Text und Musik.
Spiel eröffnen
Spiel beitreten
Warte auf den anderen Spieler...
Suche Telefone...
Suche ein Spiel...
Verbinde...
Verbindung trennen?
Warte auf den anderen Spieler...
Karriere
Gespeicherte Karriere fortsetzen?
Neue Karriere
Neue Karriere beginnen? Die gespeicherte geht verloren.
Ton
Ton einschalten?
Beenden
Dieses Rennen beenden?
Neustart
Qualifying neu starten?
Rennen neu starten?
Spiel beenden?
Die Verbindung wurde beendet.
Warte auf den Gastgeber...
Durch Neigen des Telefons lenken?
Dein Auto ist zerstört.
Du hast kein Benzin mehr.
Das Auto deines Gegners ist zerstört.
Dein Gegner hat kein Benzin mehr.
Neuer Streckenrekord! %1 schneller.
3
9
Oben
Unten
Links
Feuer
7
1
Unten
Oben
Rechts
Feuer
1
3
Links
Rechts
Unten
Feuer
Neige das Telefon zum Lenken. Das Auto beschleunigt von selbst.
Lenke mit %L und %R. Das Auto beschleunigt von selbst.
Eine Kurve kommt. Bleib auf der Straße!
Gut gemacht!
Nicht ganz. Versuch es noch einmal.
Neige das Telefon zu dir, um zu bremsen.
Halte %B, um zu bremsen.
Bremse vor der nächsten Kurve und bleib auf der Straße.
Vor dir fährt ein Gegner. Überhole ihn!
Nimm einen Treffer: Streife einmal die Wand.
Treffer beschädigen dein Auto. Achte auf die Balken.
Rechts kommt die Boxengasse. Fahr hinein, um zu tanken und zu reparieren.
In der Boxengasse: neige das Telefon zu dir, um langsamer zu werden.
In der Boxengasse: halte %B, um langsamer zu werden.
Zurück auf der Strecke. Gut gemacht!
Training beendet!
Flügel
Getriebe
Niedrig
Normal
Hoch
Kurz
Normal
Lang
Wetter:
Schneller Rundkurs mit zwei Kurven.
Enge Strecke, früh bremsen.
Lange Geraden und zwei Kurven.'''
TEXT['fr'] = '''Connecté.
Bluetooth indisponible. %1
Accès Bluetooth refusé. %1
Aucun téléphone trouvé.
Aucune partie sur ce téléphone.
La connexion a échoué.
Annulé.
La liaison est perdue.
OUI
NON
Reprendre
Recommencer
Options
Aide
Quitter la course
Langue
Jouer
Multijoueur
À propos
Quitter
Échauffement
Carrière
Course simple
Ton nom
Entre ton nom :
Choisis une équipe
Choisis un circuit
Meilleur temps :
Réglages course
Réglages qualif.
Résultat qualif.
Pos
Pilote
Temps
Résultat course
Classement pilotes
Pts
Classement équipes
Équipe
Fin de saison
Tu finis la saison à la place %1.
Qualifications : %1
Oui
Non
Son : %1
Vibration : %1
Langue : %1
Inclinaison : %1
Options
Aide
Commandes
Course
Carrière
Réglages
Multijoueur
%L et %R pour tourner. %B pour freiner. %LB et %RB tournent et freinent. %P valide les messages. La voiture accélère seule.
Reste sur la route et évite les chocs. Les barres montrent l'essence et l'état. Passe lentement par les stands pour faire le plein et réparer.
Une carrière compte 18 courses. Les meilleures places donnent des points à toi et à ton équipe.
Avant chaque course, règle la voiture. Chaque choix aide d'un côté et coûte de l'autre.
Deux joueurs avec des téléphones Bluetooth peuvent s'affronter. L'un crée la partie, l'autre la rejoint.
Incline le téléphone pour tourner, ou coupe l'inclinaison dans Options et utilise %L et %R. %B pour freiner. %LB et %RB tournent et freinent. %P valide les messages.
À propos
Jeu
Crédits
Un petit jeu de course. Version 1.0
Graphismes, textes et musique provisoires.
Créer une partie
Rejoindre partie
Attente de l'autre joueur...
Recherche de téléphones...
Recherche d'une partie...
Connexion...
Se déconnecter ?
Attente de l'autre joueur...
Carrière
Reprendre la carrière sauvegardée ?
Nouvelle carrière
Commencer une nouvelle carrière ? L'ancienne sera perdue.
Son
Activer le son ?
Quitter
Quitter cette course ?
Recommencer
Recommencer les qualifications ?
Recommencer la course ?
Quitter le jeu ?
La liaison est fermée.
Attente de l'hôte...
Tourner en inclinant le téléphone ?
Ta voiture est détruite.
Tu n'as plus d'essence.
La voiture de ton rival est détruite.
Ton rival n'a plus d'essence.
Nouveau record ! %1 plus vite.
3
9
Haut
Bas
Gauche
Feu
7
1
Bas
Haut
Droite
Feu
1
3
Gauche
Droite
Bas
Feu
Incline le téléphone pour tourner. La voiture accélère seule.
Tourne avec %L et %R. La voiture accélère seule.
Un virage arrive. Reste sur la route !
Bien joué !
Pas tout à fait. Réessaie.
Incline le téléphone vers toi pour freiner.
Maintiens %B pour freiner.
Freine avant le prochain virage et reste sur la route.
Une voiture rivale est devant. Dépasse-la !
Prends un choc : frotte le mur une fois.
Les chocs abîment ta voiture. Surveille les barres.
Voie des stands à droite. Entre pour faire le plein et réparer.
Dans les stands : incline le téléphone vers toi pour ralentir.
Dans les stands : maintiens %B pour ralentir.
De retour en piste. Bien joué !
Entraînement terminé !
Aileron
Boîte
Bas
Normal
Haut
Courte
Normale
Longue
Météo :
Circuit rapide avec deux virages.
Piste étroite, freine tôt.
Longues lignes droites et deux virages.'''
TEXT['it'] = '''Connesso.
Bluetooth non disponibile. %1
Accesso Bluetooth negato. %1
Nessun telefono trovato.
Nessuna partita su quel telefono.
Connessione fallita.
Annullato.
Collegamento perso.
ON
OFF
Riprendi
Ricomincia
Opzioni
Aiuto
Esci dalla gara
Lingua
Gioca
Multigiocatore
Info
Esci
Riscaldamento
Carriera
Gara singola
Il tuo nome
Scrivi il nome:
Scegli una squadra
Scegli un circuito
Miglior tempo:
Assetto gara
Assetto qualifica
Risultato qualifica
Pos
Pilota
Tempo
Risultato gara
Classifica piloti
Punti
Classifica squadre
Squadra
Fine stagione
Hai chiuso la stagione al posto %1.
Qualifiche: %1
Sì
No
Audio: %1
Vibrazione: %1
Lingua: %1
Inclinazione: %1
Opzioni
Aiuto
Comandi
Gara
Carriera
Assetto
Multigiocatore
%L e %R sterzano. %B frena. %LB e %RB sterzano e frenano insieme. %P conferma i messaggi. L'auto accelera da sola.
Resta sulla strada ed evita gli urti. Le barre mostrano benzina e stato. Passa piano dalla corsia box per fare benzina e riparare.
Una carriera ha 18 gare. I migliori piazzamenti danno punti a te e alla tua squadra.
Prima di ogni gara regola l'auto. Ogni scelta aiuta in una cosa e costa in un'altra.
Due giocatori con telefoni Bluetooth possono sfidarsi. Uno crea la partita, l'altro si unisce.
Inclina il telefono per sterzare, oppure disattiva l'inclinazione nelle Opzioni e usa %L e %R. %B frena. %LB e %RB sterzano e frenano. %P conferma i messaggi.
Info
Gioco
Riconoscimenti
Un piccolo gioco di corse. Versione 1.0
Grafica, testi e musica provvisori.
Crea partita
Unisciti
In attesa dell'altro giocatore...
Ricerca telefoni...
Ricerca partita...
Connessione...
Disconnettere?
In attesa dell'altro giocatore...
Carriera
Continuare la carriera salvata?
Nuova carriera
Iniziare una nuova carriera? Quella salvata andrà persa.
Audio
Attivare l'audio?
Esci
Uscire da questa gara?
Ricomincia
Ricominciare le qualifiche?
Ricominciare la gara?
Uscire dal gioco?
Il collegamento è chiuso.
In attesa di chi ospita...
Sterzare inclinando il telefono?
La tua auto è distrutta.
Hai finito la benzina.
L'auto del rivale è distrutta.
Il rivale ha finito la benzina.
Nuovo record! %1 più veloce.
3
9
Su
Giù
Sinistra
Fuoco
7
1
Giù
Su
Destra
Fuoco
1
3
Sinistra
Destra
Giù
Fuoco
Inclina il telefono per sterzare. L'auto accelera da sola.
Sterza con %L e %R. L'auto accelera da sola.
Arriva una curva. Resta sulla strada!
Ben fatto!
Non ancora. Riprova.
Inclina il telefono verso di te per frenare.
Tieni premuto %B per frenare.
Frena prima della prossima curva e resta sulla strada.
Un'auto rivale è davanti. Sorpassala!
Prendi un urto: struscia il muro una volta.
Gli urti danneggiano l'auto. Guarda le barre.
Corsia box a destra. Entra per fare benzina e riparare.
Nella corsia box: inclina il telefono verso di te per rallentare.
Nella corsia box: tieni premuto %B per rallentare.
Di nuovo in pista. Ben fatto!
Allenamento finito!
Alettone
Marce
Basso
Normale
Alto
Corte
Normali
Lunghe
Meteo:
Circuito veloce con due curve.
Pista stretta, frena presto.
Lunghi rettilinei e due curve.'''
TEXT['es'] = '''Conectado.
Bluetooth no disponible. %1
Acceso Bluetooth denegado. %1
No se encontraron teléfonos.
No hay partida en ese teléfono.
La conexión falló.
Cancelado.
Se perdió la conexión.
SÍ
NO
Continuar
Reiniciar
Opciones
Ayuda
Salir de la carrera
Idioma
Jugar
Multijugador
Acerca de
Salir
Calentamiento
Temporada
Carrera única
Tu nombre
Escribe tu nombre:
Elige un equipo
Elige un circuito
Mejor tiempo:
Ajustes de carrera
Ajustes de clasif.
Resultado clasif.
Pos
Piloto
Tiempo
Resultado carrera
Clasificación pilotos
Ptos
Clasificación equipos
Equipo
Fin de temporada
Terminaste la temporada en el puesto %1.
Clasificación: %1
Sí
No
Sonido: %1
Vibración: %1
Idioma: %1
Inclinación: %1
Opciones
Ayuda
Controles
Carrera
Temporada
Ajustes
Multijugador
%L y %R giran. %B frena. %LB y %RB giran y frenan a la vez. %P confirma los mensajes. El coche acelera solo.
Sigue en la pista y evita los golpes. Las barras muestran la gasolina y el estado. Pasa despacio por boxes para repostar y reparar.
Una temporada tiene 18 carreras. Los mejores puestos dan puntos a ti y a tu equipo.
Antes de cada carrera, ajusta el coche. Cada opción ayuda en algo y cuesta en otra cosa.
Dos jugadores con teléfonos Bluetooth pueden competir. Uno crea la partida y el otro se une.
Inclina el teléfono para girar, o desactiva la inclinación en Opciones y usa %L y %R. %B frena. %LB y %RB giran y frenan. %P confirma los mensajes.
Acerca de
Juego
Créditos
Un pequeño juego de carreras. Versión 1.0
Gráficos, textos y música provisionales.
Crear partida
Unirse a partida
Esperando al otro jugador...
Buscando teléfonos...
Buscando partida...
Conectando...
¿Desconectar?
Esperando al otro jugador...
Temporada
¿Continuar la temporada guardada?
Nueva temporada
¿Empezar una nueva temporada? Se perderá la guardada.
Sonido
¿Activar el sonido?
Salir
¿Salir de esta carrera?
Reiniciar
¿Reiniciar la clasificación?
¿Reiniciar la carrera?
¿Salir del juego?
Se cerró la conexión.
Esperando al anfitrión...
¿Girar inclinando el teléfono?
Tu coche está destrozado.
Te quedaste sin gasolina.
El coche del rival está destrozado.
El rival se quedó sin gasolina.
¡Nuevo récord! %1 más rápido.
3
9
Arriba
Abajo
Izquierda
Fuego
7
1
Abajo
Arriba
Derecha
Fuego
1
3
Izquierda
Derecha
Abajo
Fuego
Inclina el teléfono para girar. El coche acelera solo.
Gira con %L y %R. El coche acelera solo.
Se acerca una curva. ¡Sigue en la pista!
¡Bien hecho!
Casi. Inténtalo de nuevo.
Inclina el teléfono hacia ti para frenar.
Mantén %B para frenar.
Frena antes de la próxima curva y sigue en la pista.
Hay un coche rival delante. ¡Adelántalo!
Recibe un golpe: roza el muro una vez.
Los golpes dañan tu coche. Vigila las barras.
Entrada a boxes a la derecha. Entra para repostar y reparar.
En boxes: inclina el teléfono hacia ti para frenar.
En boxes: mantén %B para frenar.
De vuelta en la pista. ¡Bien hecho!
¡Entrenamiento terminado!
Alerón
Marchas
Bajo
Normal
Alto
Cortas
Normales
Largas
Clima:
Circuito rápido con dos curvas.
Pista estrecha, frena pronto.
Largas rectas y dos curvas.'''


def string_table(lang):
    """u8 count, then count x readUTF (u16 length + modified UTF-8; no NUL in these texts)."""
    own = TEXT[lang].split('\n')
    assert len(own) == 140, (lang, len(own))
    s = own[:10] + DRIVERS + own[10:94] + TEAMS + [own[137 + i % 3] for i in range(18)] + TRACKS + own[94:137]
    assert len(s) == 206
    return U8(len(s)) + b''.join(U16(len(t.encode())) + t.encode() for t in s), s


# ---------------------------------------------------------------- race data
def level():
    """Level (loadLevel): colour tables, sections, track points, scenery blocks; lengths 16.16."""
    tables = [(4, [0x3A8A3A, 0x2E782E]), (4, [0x747474, 0x646464]), (1, [0xD02020, 0xF0F0F0]),
              (2, [0x506078, 0x485870])]  # ground, road, kerb, pit lane
    b = I32(len(tables)) + b''.join(I32(n * U) + I32(len(c)) + b''.join(I32(v) for v in c) for n, c in tables)
    # shape 0 sections: (table, x0, x1, kind); value 0, height 0. Kind 1 = road, 2 = pit lane.
    secs = [(0, -100, 100, 0), (0, -6, 6, 0), (2, -4.5, 4.5, 1), (1, -4, 4, 1), (3, 4, 6, 2)]
    b += I32(len(secs)) + b''.join(U8(0) + U8(t) + I32(int(x0 * U)) + I32(int(x1 * U)) + I32(0) + I32(0) + U8(k)
                                   for t, x0, x1, k in secs)
    c = U // 4  # curve value at the middle of each bend
    # (z, curve, lanes): lanes 0 ground, 1 drivable limit (not drawn), 2 kerb, 3 road, 4 pit lane
    pts = [(z, v, 5 if z == 420 else 4) for z, v in
           [(0, 0), (100, 0), (150, c), (200, 0), (300, 0), (350, -c), (400, 0), (420, 0), (470, 0), (600, 0)]]
    b += I32(len(pts)) + b''.join(I32(z * U) + I32(v) + U8(n) + bytes(range(n)) for z, v, n in pts)
    posts = [(z, 7 if z % 50 else -7.5) for z in range(0, 600, 25)]  # white posts, alternate sides
    b += I32(len(posts)) + b''.join(b'\1' + I32(z * U) + I32(int(x * U)) + I32(int((x + .5) * U)) + I32(0)
                                    + I32(2 * U) + I32(0xF0F0F0) for z, x in posts)
    return b


CAR = '''..################..
..################..
........#hh#........
ooo....######....ooo
ooo..##########..ooo
ooo.############.ooo
ooo.####oooo####.ooo
ooo..............ooo'''


def car_sprite():
    """Car part sprite (ensureSprite): s32 tag, u16 F, 2 unused u16, own palette (empty), F boxes
    (w, h, anchor), F + 1 unused ints, row-major pixels. Colours come from the team palette
    (ids 35 + team): 1 = team colour, 2 = tyres, 3 = helmet."""
    rows = CAR.split('\n')
    w, h = len(rows[0]), len(rows)
    px = bytes('.#oh'.index(ch) for r in rows for ch in r)
    return I32(1) + U16(1) + U16(0) + U16(0) + U16(0) + I16(w) + I16(h) + I16(0) + I16(0) + I32(0) + I32(0) + px, w, h


def frame_set(frames, origin, colors, pixels):
    """PA28 frame set (loadFrameSet): frames = [(w, h, offX, offY, pixelOffset)]."""
    return (b'PA28' + U16(len(frames)) + U16(origin[0]) + U16(origin[1]) + U16(len(colors))
            + b''.join(U16(c) for c in colors) + b''.join(I16(w) + I16(h) + I16(x) + I16(y) for w, h, x, y, o in frames)
            + b''.join(I32(o) for *_, o in frames) + I32(len(pixels)) + pixels)


def midi(notes, program, tempo, transpose):
    """Format-0 MIDI: one track, melody of (semitone, eighths); '-1' is a rest."""
    def vlq(n):
        out = bytearray([n & 127])
        while n > 127:
            n >>= 7
            out.insert(0, n & 127 | 128)
        return bytes(out)
    t = b'\0\xff\x51\x03' + struct.pack('>I', tempo)[1:] + b'\0\xc0' + U8(program)
    wait = 0
    for n, d in notes:
        if n < 0:
            wait += 48 * d
            continue
        t += vlq(wait) + b'\x90' + U8(60 + transpose + n) + b'\x60' + vlq(48 * d) + b'\x80' + U8(60 + transpose + n) + b'\0'
        wait = 0
    t += vlq(wait) + b'\xff\x2f\0'
    return b'MThd' + I32(6) + U16(0) + U16(1) + U16(96) + b'MTrk' + I32(len(t)) + t


def tune(spec):
    return [(int(a), int(b)) for a, b in (x.split(':') for x in spec.split())]


# ---------------------------------------------------------------- main
def main():
    files = {}
    # strings, and the glyphs they need
    chars = set(LANG_NAMES)
    for i, lang in enumerate(['en', 'de', 'fr', 'it', 'es']):
        data, texts = string_table(lang)
        files[str(3 + i)] = data
        chars |= set(''.join(texts))
    extra = sorted(c for c in chars if c > '~')
    glyphs = [chr(c) for c in range(32, 127)] + extra
    assert len(glyphs) <= 165 and all(c >= ' ' for c in chars)
    files['k'], widths = font_sheet(glyphs, 5, 11, 15, 11, 0, 0xFFFFFF)  # font 67, normal text
    files['l'], _ = font_sheet(glyphs, 5, 11, 15, 11, 0, 0xFFE040)       # font 68, focus/titles
    cmap = bytearray(ord(max(glyphs)) - 31)  # unknown chars -> glyph 0 (space)
    for k, c in enumerate(glyphs):
        cmap[ord(c) - 32] = k
    files['1'] = bytes(cmap)
    files['2'] = bytes(w + 1 if w else 3 for w in widths)  # advance = ink + 1; space 3
    hud = '0123456789:.'  # font 69 (race HUD), spacing -1
    hud_sheet, hw = font_sheet(hud, 6, 9, 12, 1, -1, 0xFFFFFF)  # 6x9 cells
    hud_map = bytes(hud.index(chr(c)) if chr(c) in hud else 11 for c in range(32, 59))
    hud_w = bytes(w + 2 for w in hw)

    W, PANEL = 0xFFFFFF, 0x6080B0  # PANEL: the menu panel fill colour in the code
    icons = ['.........# ........#. #......#.. .#....#... ..#..#.... ...##..... ....#.....',  # 0 OK
             '...#...... ..##...... .########. ######### .########. ..##...... ...#......',  # 1 back
             '.#.....#.. ..#...#... ...#.#.... ....#..... ...#.#.... ..#...#... .#.....#..',  # 2 no/cancel
             '.....#.... .....##... ########.. #########. ########.. .....##... .....#....',  # 3 other
             '########.. .......... ########.. .......... ########.. .......... ..........']  # 4 menu
    files['a'] = pack([
        sheet(10, 9, 5, [0, W], lambda p, x, k: p.art(x, 1, icons[k])),                  # 27 soft keys
        Pic(12, 12, 1).png([0, PANEL]),                                                   # 28 bar caps
        sheet(10, 8, 18, [0, 0xC0C8D0, 0x404850], lambda p, x, k: p.rect(x, 0, 10, 8, 2).rect(x + 1, 1, 8, 6, 1)),  # 30
        Pic(64, 24, 1).box(0, 0, 64, 24, 2).png([0, 0x2040A0, 0xE0E0E0]),              # 0 logo
        sheet(10, 10, 4, [0, 0xE04040, 0x40C040, 0x4080E0, 0xE0C040], lambda p, x, k: p.rect(x + 1, 1, 8, 8, k + 1)),  # 31
        Pic(9, 5).art(0, 0, '....#.... ...###... ..#####.. .#######. #########').png([0, W]),  # 1 list arrow
        Pic(32, 32, 0).png([0x283848], False)])                                          # 7 menu backdrop
    # cockpit: template (id 2) + palette blobs (46, 47) patched over its PLTE data at byte 41
    hdr = Pic(176, 34).rect(0, 22, 176, 12, 1).box(37, 0, 28, 10, 1).box(111, 0, 28, 10, 1)
    template = hdr.png([0, 0x505860])
    assert template[37:41] == b'PLTE'
    blob = lambda rgb: U8(1) + struct.pack('>I', 0)[1:] + struct.pack('>I', rgb)[1:] + U32c(b'PLTE\0\0\0' + struct.pack('>I', rgb)[1:])
    marker = frame_set([(6, 10, -(12 + 6 * k), -1, 0) for k in range(3)], (30, 12), [0, 0xFEEE], bytes([1]) * 60)
    files['b'] = pack([template, marker, frame_set([(0, 0, 0, 0, 0)] * 10, (8, 8), [0], b'')])
    # mirror strips 3..6 (colorTable picks one per track by its near layer 19/18/17/other)
    for name, ground in zip('cdef', [0x408040, 0xB09850, 0x708060, 0x305A30]):
        files[name] = Pic(16, 8, 1).rect(0, 4, 16, 4, 2).rect(0, 2, 3, 6, 3).png([0, 0x80B0E0, ground, 0x505050], False)
    # background layers 8..19 (readSprite: int, u16 w, u16 h, int palette, row-major pixels, 0 = clear).
    # colorTable rows list far (clouds: 8 12 13), middle (hills: 9 10 11 15 16), near (trees: 14 17 18 19).
    def layer(w, h, rgb, top):
        p = Pic(w, h)
        for x in range(w):
            p.rect(x, top(x), 1, h, 1)
        return I32(0) + U16(w) + U16(h) + U16(2) + I32(0) + I32(rgb) + bytes(p.px)
    clouds = layer(64, 10, 0xF0F4F8, lambda x: min(10, 2 + abs(x - 12) // 2, 1 + abs(x - 45) // 3))
    clouds = clouds[:18 + 64 * 8] + bytes(64 * 2)  # flat bottoms: clear the last 2 of 10 rows (18-byte header)
    hills = layer(40, 26, 0x4E6478, lambda x: 26 - max(10, 26 - abs(x - 11) * 4 // 3, 20 - abs(x - 30)))
    trees = layer(32, 22, 0x2E6A30, lambda x: 1 + abs(x % 8 - 4))  # solid bottom 17 rows hides the hills' base
    files['g'] = pack([hills, hills, clouds, clouds])                      # ids 10 11 12 8
    files['h'] = pack([trees, hills, hills, hills, trees, trees, trees])    # ids 14 9 15 16 17 18 19
    files['i'] = clouds                                                     # id 13
    panel = Pic(150, 42, 1).box(0, 0, 150, 42, 2).box(12, 24, 102, 7, 2).box(25, 33, 82, 7, 2)
    panel.art(127, 9, '...# ..#. ..#. .#.. .#.. #... #...', 2)  # "/" between lap and laps
    files['j'] = pack([
        Pic(80, 5, 1).png([0, 0xE04030]),                                                 # 22 bar 2
        hud_sheet, hud_map, hud_w,                                                        # 26, 97, 98
        Pic(100, 5, 1).png([0, 0x40D040]),                                                # 21 bar 1
        panel.png([0, 0x202830, 0x8090A0], False),                                        # 20 HUD panel
        Pic(12, 36).disk(6, 6, 5, 1).disk(6, 18, 5, 2).disk(6, 30, 5, 3).png([0, 0x303030, 0xE02020, 0x20C020]),  # 29
        Pic(40, 9, 1).png([0, 0xA0A8B0])])                                                # 23 lap-time box
    # menu sheets: places 1-3 (32), other place (33), weather (34)
    files['m'] = sheet(24, 24, 3, [0, 0xE0C040, 0xC0C0C8, 0xC08040], lambda p, x, k: p.disk(x + 12, 12, 11, k + 1))
    files['n'] = Pic(24, 24).disk(12, 12, 11, 1).png([0, 0x708090])
    files['o'] = sheet(12, 12, 4, [0, 0xF0D040, 0xC0C0C0, 0x707070, 0x4070E0], lambda p, x, k: p.disk(x + 6, 6, 5, k + 1))
    # car: model /u (id 66) uses part 0 -> sprite 56 (/t:0); palettes 35..45 = team colour index 0..10
    spr, cw, ch = car_sprite()
    files['t'] = pack([spr] * 10)
    files['u'] = U8(cw) + U8(ch) + U8(0) + U8(12) + (U8(1) + bytes(4)) * 12  # Actor.getFrame 0..11, 1 part each
    teams = [0xD02020, 0x2040D0, 0x20A040, 0xE0C020, 0xE07020, 0x8030B0, 0x20B0C0, 0xF0F0F0, 0x606060,
             0xE070A0, 0x805030]
    pal = [U16(4) + I32(0) + I32(t) + I32(0x202020) + I32(0xE8E8E8) for t in teams]
    entry = [8, 3, 6, 11, 7, 9, 4, 10, 2, 5, 12]  # /p entry of ids 35..45
    p = [blob(0x702820), blob(0x203A80)] + [b''] * 11  # /p:0 = id 47, /p:1 = id 46
    for c, e in enumerate(entry):
        p[e] = pal[c]
    files['p'] = pack(p)
    lv = level()
    files['y'], files['z'], files['0'] = pack([lv] * 9), lv, pack([lv] * 9)
    # music: /v:1 menus (70); races 71..75 = /w:0 /w:1 /w:2 /x /v:0
    a = tune('0:2 4:2 7:2 12:2 7:2 4:2 0:4 -1:2 5:2 9:2 12:2 9:2 7:6 -1:2')
    r = tune('0:1 0:1 7:1 0:1 10:1 0:1 7:1 5:1 3:1 3:1 10:1 3:1 8:1 7:1 5:1 3:1')
    files['v'] = pack([midi(r, 38, 400000, -12), midi(a, 0, 600000, 0)])
    files['w'] = pack([midi(r, 81, 420000, 0), midi(r, 29, 400000, -5), midi(r, 81, 380000, 2)])
    files['x'] = midi(r, 30, 400000, -3)
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('%d files, %d bytes in %s' % (len(files), sum(map(len, files.values())), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
