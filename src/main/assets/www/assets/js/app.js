// Hinários: hinários, hinos, igrejas e os lembretes da app nativa (window.AppNativo).
(function () {
    'use strict';
    var conteudo = document.getElementById('conteudo');
    var nativo = window.AppNativo;
    var hinarios = null;

    function obter(url) {
        return fetch(url).then(function (r) {
            if (!r.ok) throw new Error('HTTP ' + r.status);
            return r.json();
        });
    }
    function esc(t) {
        var d = document.createElement('div');
        d.textContent = t == null ? '' : String(t);
        return d.innerHTML;
    }
    function mostrar(html) { conteudo.innerHTML = html; }
    function erro() { mostrar('<p>Não foi possível carregar os dados.</p>'); }

    function listaHinarios() {
        if (hinarios) return Promise.resolve(hinarios);
        return obter('/api_hinarios.php').then(function (l) { hinarios = l; return l; });
    }
    function hinario(id) { return obter('/api_hinarios.php?id=' + encodeURIComponent(id)); }

    function verHinarios() {
        listaHinarios().then(function (l) {
            mostrar('<h2>Hinários</h2><ul>' + l.map(function (h) {
                return '<li><a href="#/hinario/' + h.id + '">' + esc(h.nome) + '</a></li>';
            }).join('') + '</ul>');
        }, erro);
    }
    function verHinario(id) {
        hinario(id).then(function (d) {
            mostrar('<h2>' + esc(d.nome) + '</h2><ul>' + d.hinos.map(function (h) {
                return '<li><a href="#/hino/' + d.id + '/' + h.numero + '">' + h.numero + '. '
                    + esc(h.titulo) + '</a></li>';
            }).join('') + '</ul>');
        }, erro);
    }
    function mostrarHino(d, h, etiqueta) {
        mostrar((etiqueta ? '<p class="etiqueta">' + etiqueta + '</p>' : '')
            + '<h2>' + h.numero + '. ' + esc(h.titulo) + '</h2>'
            + '<p class="hinario"><a href="#/hinario/' + d.id + '">' + esc(d.nome) + '</a></p>'
            + '<pre class="letra">' + esc(h.letra) + '</pre>');
    }
    function verHino(id, numero) {
        hinario(id).then(function (d) {
            var h = d.hinos.filter(function (x) { return String(x.numero) === String(numero); })[0];
            if (h) mostrarHino(d, h); else mostrar('<p>Hino não encontrado.</p>');
        }, erro);
    }
    // O dia do ano escolhe um dos hinos do primeiro hinário.
    function verDia() {
        listaHinarios().then(function (l) { return hinario(l[0].id); }).then(function (d) {
            var agora = new Date();
            var dia = Math.floor((agora - new Date(agora.getFullYear(), 0, 0)) / 86400000);
            mostrarHino(d, d.hinos[dia % d.hinos.length], 'Hino do dia');
        }, erro);
    }
    function verIgrejas() {
        obter('/api_igrejas.php').then(function (l) {
            mostrar('<h2>Igrejas</h2><ul>' + l.map(function (i) {
                return '<li><strong>' + esc(i.nome) + '</strong><br>' + esc(i.local) + '</li>';
            }).join('') + '</ul>');
        }, erro);
    }

    // ── Lembretes ──────────────────────────────────────────────────────────────
    function campo(id, rotulo, tipo, valor) {
        return '<label>' + rotulo + '<input id="' + id + '" type="' + tipo + '" value="' + esc(valor) + '"></label>';
    }
    function estado(d, n) {
        if (!d['on' + n]) return '<p class="estado">Desligado.</p>';
        var prox = d['prox' + n] ? new Date(d['prox' + n]).toLocaleString('pt') : '—';
        return '<p class="estado">Ligado. Próximo aviso: ' + prox + '</p>';
    }
    function valor(id) { return document.getElementById(id).value; }
    function hora(id) { return (valor(id) || '0:0').split(':').map(Number); }

    function verLembretes(foco) {
        if (!nativo) {
            mostrar('<h2>Lembretes</h2><p>Os lembretes precisam da aplicação Android.</p>');
            return;
        }
        var d = {};
        try { d = JSON.parse(nativo.diagnostico()); } catch (e) { }
        mostrar('<h2>Lembretes</h2><p id="resposta"></p>'
            + '<section id="dia"><h3>Hino do dia</h3>' + estado(d, 1)
            + campo('dia_hora', 'Hora', 'time', '06:30') + campo('dia_titulo', 'Título', 'text', 'Hino do dia')
            + campo('dia_texto', 'Texto', 'text', 'Abra a aplicação e cante connosco.')
            + '<button data-acao="dia">Ativar</button><button class="cancelar" data-acao="dia_nao">Cancelar</button></section>'
            + '<section id="sabado"><h3>Início do Sábado</h3>' + estado(d, 2)
            + campo('sab_lat', 'Latitude', 'number', '') + campo('sab_lng', 'Longitude', 'number', '')
            + '<button data-acao="local">Usar a minha localização</button>'
            + campo('sab_antes', 'Minutos antes', 'number', '30')
            + campo('sab_titulo', 'Título', 'text', 'O Sábado começa às {h}')
            + campo('sab_texto', 'Texto', 'text', 'Prepare o coração para o dia do Senhor.')
            + '<button data-acao="sabado">Ativar</button><button class="cancelar" data-acao="sabado_nao">Cancelar</button></section>'
            + '<section id="devocional"><h3>Devocional do dia</h3>' + estado(d, 3)
            + campo('dev_hora', 'Hora', 'time', '06:00') + campo('dev_titulo', 'Título', 'text', 'Devocional do dia')
            + campo('dev_texto', 'Texto', 'text', 'O devocional de hoje já está disponível. Toque para ler.')
            + campo('dev_url', 'Endereço do devocional', 'url', '')
            + '<button data-acao="devocional">Ativar</button><button class="cancelar" data-acao="devocional_nao">Cancelar</button></section>'
            + '<section><h3>Permissões e definições</h3>'
            + '<button data-acao="notificacoes">Permitir notificações</button>'
            + '<button data-acao="localizacao">Permitir localização</button>'
            + '<button data-acao="alarmes">Alarmes exatos</button>'
            + '<button data-acao="bateria">Bateria</button>'
            + '<button data-acao="defnotif">Definições de notificações</button>'
            + '<button data-acao="apk">Partilhar a aplicação</button></section>');
        if (foco) {
            var s = document.getElementById(foco);
            s.className = 'foco';
            s.scrollIntoView();
        }
    }

    var acoes = {
        dia: function () {
            var h = hora('dia_hora');
            nativo.agendarLembrete(h[0], h[1], valor('dia_titulo'), valor('dia_texto'));
        },
        dia_nao: function () { nativo.cancelarLembrete(); },
        local: function () {
            navigator.geolocation.getCurrentPosition(function (pos) {
                document.getElementById('sab_lat').value = pos.coords.latitude.toFixed(4);
                document.getElementById('sab_lng').value = pos.coords.longitude.toFixed(4);
            }, function () { avisar('Não foi possível obter a localização.'); });
            return true;
        },
        sabado: function () {
            nativo.agendarSabado(Number(valor('sab_lat')), Number(valor('sab_lng')),
                parseInt(valor('sab_antes'), 10) || 0, valor('sab_titulo'), valor('sab_texto'));
        },
        sabado_nao: function () { nativo.cancelarSabado(); },
        devocional: function () {
            var h = hora('dev_hora');
            nativo.agendarDevocional(h[0], h[1], valor('dev_titulo'), valor('dev_texto'), valor('dev_url'));
        },
        devocional_nao: function () { nativo.cancelarDevocional(); },
        notificacoes: function () { nativo.pedirNotificacoes(); return true; },
        localizacao: function () { nativo.pedirLocalizacao(); return true; },
        alarmes: function () { nativo.abrirAlarmesExatos(); return true; },
        bateria: function () { nativo.abrirBateria(); return true; },
        defnotif: function () { nativo.abrirDefNotificacoes(); return true; },
        apk: function () { nativo.partilharApk(); return true; }
    };
    function avisar(t) {
        var r = document.getElementById('resposta');
        if (r) r.textContent = t;
    }
    conteudo.addEventListener('click', function (e) {
        var a = e.target.getAttribute && e.target.getAttribute('data-acao');
        if (!a || !acoes[a]) return;
        var secao = e.target.parentNode.id;
        // As ações que só abrem algo deixam a vista como está; as outras mostram o novo estado.
        if (!acoes[a]()) {
            verLembretes(secao);
            avisar('Guardado.');
        }
    });

    // Resposta da app aos pedidos de permissão.
    window.__nativo = function (quem, concedida) {
        var nomes = { notificacoes: 'Notificações', localizacao: 'Localização' };
        avisar((nomes[quem] || quem) + ': ' + (concedida ? 'permitidas' : 'recusadas'));
    };

    // ── Rotas (#/…) ────────────────────────────────────────────────────────────
    function rota() {
        var partes = location.hash.replace(/^#\/?/, '').split('/');
        switch (partes[0]) {
            case 'hinario': return verHinario(partes[1]);
            case 'hino': return verHino(partes[1], partes[2]);
            case 'dia': return verDia();
            case 'igrejas': return verIgrejas();
            case 'lembretes': return verLembretes();
            case 'sabado': case 'devocional': return verLembretes(partes[0]);
            default: return verHinarios();
        }
    }
    window.addEventListener('hashchange', rota);
    rota();
})();
