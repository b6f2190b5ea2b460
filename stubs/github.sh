#!/usr/bin/env bash
# Stand-in for GitHub, which can't be reached here: a local bare git repository for each aircraft of
# src/fgmembers.txt, and the git settings (environment only) that send https://github.com/ there instead.
#   stubs/github.sh DIR                       makes DIR/<owner>/<name>.git with branches master and dev,
#                                             prints the exports for eval
#   stubs/github.sh DIR push <name> <branch>  adds one upstream commit to that branch, which rewrites README
set -e
dir=$(mkdir -p "$1" && cd "$1" && pwd)
git() { command git -c user.name=stand-in -c user.email=stand-in@localhost "$@"; }
readme() { printf '100644 blob %s\tREADME\n' "$(git -C "$repo" hash-object -w --stdin)" | git -C "$repo" mktree; } # stdin as README
if [ "$2" = push ]
then
	repo=$(ls -d "$dir"/*/"$3".git)
	tree=$(git -C "$repo" log --oneline "$4" | readme)
	commit=$(git -C "$repo" commit-tree "$tree" -p "$4" -m "Upstream change on $4")
	git -C "$repo" update-ref "refs/heads/$4" "$commit"
	exit
fi
while read -r url
do
	repo=$dir/${url#https://github.com/}
	[ -d "$repo" ] && continue
	git init -q --bare -b master "$repo"
	tree=$(echo "$url" | readme)
	master=$(git -C "$repo" commit-tree "$tree" -m "First version")
	git -C "$repo" update-ref refs/heads/master "$master"
	git -C "$repo" update-ref refs/heads/dev "$(git -C "$repo" commit-tree "$tree" -p "$master" -m "Development version")"
done < "$(dirname "$0")/../src/fgmembers.txt"
echo "export GIT_CONFIG_COUNT=1 GIT_CONFIG_KEY_0=url.file://$dir/.insteadOf GIT_CONFIG_VALUE_0=https://github.com/"
